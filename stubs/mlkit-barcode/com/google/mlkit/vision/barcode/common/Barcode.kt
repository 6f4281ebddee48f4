// Stand-in for ML Kit's Barcode: the format and the decoded text.
package com.google.mlkit.vision.barcode.common

class Barcode(val format: Int, val displayValue: String?) {
    companion object {
        const val FORMAT_UNKNOWN = -1
        const val FORMAT_QR_CODE = 256
    }
}

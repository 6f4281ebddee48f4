// Stand-in for ML Kit's InputImage: ML Kit's decoder is native Android code that cannot load on a
// JVM, so the frame is kept for the zxing-backed BarcodeScanner stand-in.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}

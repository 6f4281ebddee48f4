// Stand-in for ML Kit barcode scanning: ML Kit's decoder is native Android code that cannot load
// on a JVM, so the frame's luminance plane is decoded by com.google.zxing:core, off the main
// thread, into a real Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.util.concurrent.Executors

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner internal constructor() {
    fun process(image: InputImage): Task<List<Barcode>> {
        val frame = image.mediaImage
        val plane = frame.planes[0]
        val luminance = ByteArray(plane.buffer.remaining()).also { plane.buffer.duplicate().get(it) }
        return Tasks.call(decoder) {
            val source = PlanarYUVLuminanceSource(
                luminance, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false
            )
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            // Every QR code in the frame first, as ML Kit finds them: MultiFormatReader tries the 1D formats
            // first and can read a QR code as one, or miss a QR code whose data looks like a finder pattern.
            val codes = try {
                QRCodeMultiReader().decodeMultiple(bitmap).map { Barcode(Barcode.FORMAT_QR_CODE, it.text) }
            } catch (e: NotFoundException) {
                emptyList()
            }
            codes.ifEmpty {
                try {
                    val result = MultiFormatReader().decode(bitmap)
                    val format = if (result.barcodeFormat == BarcodeFormat.QR_CODE) Barcode.FORMAT_QR_CODE else Barcode.FORMAT_UNKNOWN
                    listOf(Barcode(format, result.text))
                } catch (e: NotFoundException) {
                    emptyList()
                }
            }
        }
    }

    private companion object {
        val decoder = Executors.newSingleThreadExecutor()
    }
}

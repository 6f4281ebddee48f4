// Stand-in for CameraX's ProcessCameraProvider: there is no camera device here. Once the use cases
// are bound and the lifecycle is started, the back "camera" delivers a frame about every 100 ms to
// the ImageAnalysis analyzer: the image file named by the system property nbank.camera.image, as
// the luminance plane of an android.media.Image, dropped while the analyzer still holds the last one.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

/**
 * Every 100 ms, while the owner is at least STARTED and no frame is out, reads the image file into
 * one grey plane and hands it to the analyzer on its executor. Closing the proxy frees the next
 * frame, and destroying the owner or calling unbindAll cancels the latest task.
 */
class ProcessCameraProvider private constructor() {
    private val frames = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-standin").apply { isDaemon = true } }
    private var running: ScheduledFuture<*>? = null

    fun unbindAll() {
        running?.cancel(false)
        running = null
    }

    /**
     * Unlike CameraX, this ignores the selector and any Preview, and returns no Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return
        val busy = AtomicBoolean(false)
        val task = frames.scheduleWithFixedDelay({
            val executor = analysis.executor
            val analyzer = analysis.analyzer
            if (executor != null && analyzer != null && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                busy.compareAndSet(false, true)
            ) {
                val proxy = frame { busy.set(false) }
                if (proxy == null) busy.set(false) else executor.execute { analyzer.analyze(proxy) }
            }
        }, 0, 100, TimeUnit.MILLISECONDS)
        running = task
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) { task.cancel(false) }
        })
    }

    private fun frame(onClose: () -> Unit): ImageProxy? {
        val file = System.getProperty("nbank.camera.image")?.let(::File)?.takeIf { it.isFile } ?: return null
        val picture = ImageIO.read(file) ?: return null
        val width = picture.width
        val height = picture.height
        val luminance = ByteArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val rgb = picture.getRGB(x, y)
            luminance[y * width + x] = ((rgb shr 16 and 0xFF) * 299 + (rgb shr 8 and 0xFF) * 587 + (rgb and 0xFF) * 114).div(1000).toByte()
        }
        val plane = object : Image.Plane() {
            override fun getRowStride() = width
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }
        val image = object : Image() {
            private val taken = System.nanoTime()
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = width
            override fun getHeight() = height
            override fun getTimestamp() = taken
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane)
            override fun close() {}
        }
        return object : ImageProxy {
            override val image: Image = image
            override val imageInfo = object : ImageInfo {
                override val rotationDegrees = 0
            }
            override fun close() = onClose()
        }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(instance)
                "ProcessCameraProvider"
            }
    }
}

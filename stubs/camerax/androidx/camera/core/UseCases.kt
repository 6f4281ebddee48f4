// Stand-in for CameraX's use cases (Preview, ImageAnalysis, ImageProxy, CameraSelector): no camera
// device here; only the members the app calls. Frames come from ProcessCameraProvider's stand-in.
package androidx.camera.core

import android.media.Image
import android.util.Size
import java.util.concurrent.Executor

abstract class UseCase

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(resolution: Size)
    }

    private var targetResolution: Size? = null

    fun setSurfaceProvider(provider: SurfaceProvider) {
        targetResolution?.let { provider.onSurfaceRequested(it) }
    }

    class Builder {
        private var resolution: Size? = null
        fun setTargetResolution(size: Size) = apply { resolution = size }
        fun build() = Preview().also { it.targetResolution = resolution }
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        // Frames are only ever delivered keep-only-latest: one is dropped while the analyzer holds the last.
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
}

class CameraSelector private constructor(private val lensFacing: Int) {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(1)
    }
}

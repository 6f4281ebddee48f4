// Stand-in for CameraX's PreviewView: a plain view; there is no camera picture to render here.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    val surfaceProvider = Preview.SurfaceProvider { size -> minimumWidth = size.width; minimumHeight = size.height }
}

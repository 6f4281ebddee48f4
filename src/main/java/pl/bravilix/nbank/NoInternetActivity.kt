package pl.bravilix.nbank

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class NoInternetActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            NoroBankScreen()
            // This is called inside the composition, so it runs again on each recomposition.
            setStatusBarColor()
        }
    }

    private fun setStatusBarColor() {
        val window = window
        val color = Color(0xFF748CAB)
        window.statusBarColor = color.toArgb()

        // Passing 0 with this mask clears the light-status-bar bit. Below R, assigning
        // systemUiVisibility replaces every flag and drops it as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            controller?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

package pl.bravilix.nbank

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class WelcomeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT

        // FLAG_SECURE blocks screenshots and display on non-secure screens, and is skipped only
        // when testacc is true.
        if (!testacc) {
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        setContent {
            NoroBankScreen()

            // This runs inside the content lambda, so it repeats whenever that root recomposes.
            setStatusBarColor()
        }
    }

    private fun setStatusBarColor() {
        val color = Color(0xFF748CAB).toArgb()
        window.statusBarColor = color

        // A zero value under this mask clears the light-status-bar flag, giving light icons on the
        // blue bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

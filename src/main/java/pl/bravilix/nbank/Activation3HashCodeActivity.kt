package pl.bravilix.nbank

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class Activation3HashCodeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // FLAG_SECURE blocks screenshots, screen recording and the recents thumbnail. It is
        // skipped only when testacc is true.
        if (!testacc) window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContent {
            NoroBankScreen()
            // This is called inside the composition, so it runs again whenever this content
            // recomposes.
            setStatusBarColor()
        }
    }

    override fun onBackPressed() {
        // Domyślne zachowanie: wraca do poprzedniej aktywności / poza aplikację.
        super.onBackPressed()
    }

    private fun setStatusBarColor() {
        val window: Window = window
        window.statusBarColor = Color(0xFF748CAB).toArgb()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A value of 0 under this mask clears the light-status-bar flag, so the icons are
            // drawn light on the 0xFF748CAB bar.
            window.insetsController?.setSystemBarsAppearance(
                0,
                APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

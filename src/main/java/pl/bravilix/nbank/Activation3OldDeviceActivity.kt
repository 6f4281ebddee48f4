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

class Activation3OldDeviceActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read before setContent, so devmodel already holds the value when the screen is
        // composed. A missing extra stores null and overwrites any earlier value.
        devmodel = intent.getStringExtra("devmodel")

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        if (!testacc) window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        setContent {
            NoroBankScreen()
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
            window.insetsController?.setSystemBarsAppearance(
                0,
                APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // Assigning here replaces every other UI visibility flag, which also drops the
            // light-status-bar flag. Content is laid out under the status bar.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

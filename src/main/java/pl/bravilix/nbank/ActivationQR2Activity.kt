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

class ActivationQR2Activity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // FLAG_SECURE keeps this screen out of screenshots and the recents thumbnail. It is
        // skipped when testacc is true.
        if (!testacc) window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        setContent {
            NoroBankScreen()
            // This runs during composition, so it repeats on each recomposition.
            setStatusBarColor()
        }
    }

    private fun setStatusBarColor() {
        val window: Window = window
        // The colour is ARGB: alpha FF makes it fully opaque, with red 0x74, green 0x8C and blue
        // 0xAB.
        window.statusBarColor = Color(0xFF748CAB).toArgb()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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

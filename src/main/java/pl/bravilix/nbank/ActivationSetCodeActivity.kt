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

class ActivationSetCodeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This fixes the screen to portrait however the device is held.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The secure flag blocks screenshots, recordings and the recents preview. It stays off
        // when testacc is true.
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
            // Passing 0 for the APPEARANCE_LIGHT_STATUS_BARS mask turns that flag off, so the
            // status bar icons are drawn light.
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

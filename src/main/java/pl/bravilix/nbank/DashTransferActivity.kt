package pl.bravilix.nbank

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.fragment.app.FragmentActivity

class DashTransferActivity: FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // FLAG_SECURE prevents screenshots and recent-apps previews except when testacc is set.
        if(!testacc){
            this.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        setContent {
            NoroBankScreen()
            // Runs during composition, so the color is set again each time this content composes.
            setStatusBarColor()
        }
    }
    private fun setStatusBarColor() {
        window.statusBarColor = Color(0xFF748CAB).toArgb()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controllerC = window.insetsController
            // A zero appearance with the LIGHT_STATUS_BARS mask clears that flag, giving light
            // icons.
            controllerC?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

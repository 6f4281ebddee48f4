package pl.bravilix.nbank

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class ApeCardChangePINActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The launch intent must carry "l4d"; without it the cast throws and the activity fails to
        // start.
        l4d = intent.getStringExtra("l4d") as String
        if (!testacc) {
            // FLAG_SECURE blocks screenshots and blanks the recents preview; it is left off when
            // testacc is set.
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE)
        }

        // Gives the composed screen a way to close this activity.
        fin = {
            finish()
        }
        setContent {
            NoroBankScreen()
            setStatusBarColor()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun setStatusBarColor() {
        window.apply {
            statusBarColor = Color(0xFF748CAB).toArgb()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.insetsController?.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                this.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }

    }
}

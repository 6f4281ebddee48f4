package pl.bravilix.nbank

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ActivatedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        this.setContent {
            NoroBankScreen()
        }
    }

    @Deprecated("onBackPressed() nie użyty wczesniej, oznaczam as deprecated")
    @Suppress("DeprecatedCallableAddReplaceWith")
    override fun onBackPressed() {
        super.onBackPressed()
    }
}

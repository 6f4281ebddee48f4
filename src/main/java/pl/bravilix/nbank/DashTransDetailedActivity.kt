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
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * Both are assigned in onCreate before setContent; reading them earlier throws.
 */
lateinit var transactionDetails: Map<String, Any>
lateinit var fin: () -> Unit;
class DashTransDetailedActivity: ComponentActivity() {
    override fun onCreate(savedInstanceBundle: Bundle?) {
        super.onCreate(savedInstanceBundle)
        // Throws if started without the "details" extra that AppCardItemClick writes.
        val transDetails = intent.getStringExtra("details")!!
        // Lets other code close this screen; it holds the most recently created instance.
        fin = {finish()}
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Screen capture stays blocked unless testacc is set.
        if(!testacc){
            this.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // Parsed before setContent so the first composition can read transactionDetails.
        transactionDetails =
            com.fasterxml.jackson.module.kotlin.jacksonObjectMapper().readValue<Map<String, Any>>(
                transDetails
            )
        setContent {
            NoroBankScreen()
            setStatusBarColor()
        }
    }
    private fun setStatusBarColor() {
        window.statusBarColor = Color(0xFF748CAB).toArgb()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controllerC = window.insetsController
            controllerC?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

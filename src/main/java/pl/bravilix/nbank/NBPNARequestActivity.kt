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
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.headers
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NBPNARequestActivity : FragmentActivity() {

    @OptIn(DelicateCoroutinesApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets code outside this class close the activity. It must be set before anything reads
        // fin.
        fin = {
            finish()
        }
        // Blocks screenshots and screen recording of the request unless testacc is true.
        if (!testacc) window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The "token" extra is required; the !! throws if it is absent.
        nbpnatoken = intent.getStringExtra("token")!!
        fromscr.value = intent.getBooleanExtra("fr", false)
        // Runs on the main thread so the state writes reach Compose directly. Until the response
        // arrives the screen shows the defaults.
        GlobalScope.launch(Dispatchers.Main) {
            val xhttp: HttpClient = HttpClient()
            val ynamapper = jacksonObjectMapper()
            val nbpna_req = xhttp.get("https://api.nbank.example/nbank/mobileapi/v1/nbpna/tokenized_status?token=$nbpnatoken") {
                headers {
                    append(
                        "X-NBICC",
                        htpiccode()
                    )
                }
            }
            val nbpnar_req_ti: Map<String, Any> =
                ynamapper.readValue(nbpna_req.body<String>())
            // Any value other than 1 ends waiting. Nothing here sets it back to true.
            if (nbpnar_req_ti["awaiting"] as Int != 1) {
                awaiting.value = false
            }
            nbpnaaction_typecode.value = nbpnar_req_ti["action_typecode"] as String
            disnamee.value = nbpnar_req_ti["display_text"] as String
            addataa.value = nbpnar_req_ti["additional_data"] as Boolean
            // action_data is a JSON string inside the body, so it is parsed a second time.
            nbpnareqdata = ynamapper.readValue(nbpnar_req_ti["action_data"] as String)
            ginfallowed.value = nbpnar_req_ti["biometric_access"] as Boolean
            // Only when opened with "fr" and no longer awaiting; otherwise status stays "expired".
            if (fromscr.value && !awaiting.value) {
                status.value = nbpnar_req_ti["status"] as String
            }
        }
        setContent { NoroBankScreen(); setStatusBarColor() }
    }

    private fun setStatusBarColor() {
        window.statusBarColor = Color(0xFF748CAB).toArgb()
        // clear the light status bar appearance so the bar icons stay light
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // Assigning replaces every visibility flag, which clears the light-status-bar flag
            // below API 30.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

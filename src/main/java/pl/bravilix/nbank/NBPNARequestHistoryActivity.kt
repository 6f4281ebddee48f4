package pl.bravilix.nbank

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NBPNARequestHistoryActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        fin = { finish() }
        // Block screenshots and screen recording except for test accounts
        if (!testacc) {
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        val client: HttpClient = HttpClient()
        val objmpr: ObjectMapper = jacksonObjectMapper()
        // Both requests run in order on the main dispatcher. The history request is sent even when
        // the type-code reply is not 200, because that branch does not return.
        GlobalScope.launch(Dispatchers.Main) {
            val ror = client.prepareRequest {
                url("https://api.bank.example/nbank/mobileapi/v1/nbpna/typecodes?is=443")
                headers {
                    append("X-NBICC",htpiccode())
                }
                method = HttpMethod.Get
            }.execute().body<String>()
            val typead: Map<String, Any> = objmpr.readValue<Map<String, Any>>(ror)
            val msg: Any? = typead["Message"]
            // Jackson reads a small JSON integer as Int, so only a numeric 200 matches. A string
            // "200" or a missing code falls to the else branch.
            when (typead["EmersollyResponseCode"]) {
                200 -> {
                    scopes.value = typead["scopes"] as Map<String, Any>
                }
                else -> {
                    if (typead["aprc"]==403766) {

                        startFresh(this@NBPNARequestHistoryActivity)
                    }
                    // Duration 1 is Toast.LENGTH_LONG. A missing Message shows as the text "null".
                    Toast.makeText(this@NBPNARequestHistoryActivity,msg.toString(),1).show()
                }
            }
            val ror1 = client.prepareRequest {
                url("https://api.bank.example/nbank/mobileapi/v1/nbpna/history")
                headers {
                    append("X-NBICC", htpiccode())
                    append("Authorization", "$uTkn")
                }
                method = HttpMethod.Get
            }.execute().body<String>()
            val nbahista: Map<String, Any> = objmpr.readValue<Map<String, Any>>(ror1)
            val msgd: Any? = nbahista["Message"]
            when (nbahista["EmersollyResponseCode"]) {
                200 -> {
                    // The safe cast checks only that the value is a list, not its element types.
                    // An absent or non-list history becomes empty.
                    val history = nbahista["history"] as? List<Map<String, Any>> ?: emptyList()
                    // Only publish the history if at least one entry carries data
                    if (history.isNotEmpty() && history.any { it.isNotEmpty() }) {
                        // Otherwise nbahist keeps its previous value.
                        nbahist.value = history
                    }

                }
                else -> {
                    // Each of these aprc codes restarts through startFresh and skips the message
                    // toast. Only the session codes show a toast first.
                    if (nbahista["aprc"]==403766) {

                        startFresh(this@NBPNARequestHistoryActivity)
                        return@launch
                    }
                    if (nbahista["aprc"]==401766) {
                        startFresh(this@NBPNARequestHistoryActivity)
                        return@launch
                    }
                    if (nbahista["aprc"]==401403 || nbahista["aprc"]==403403) {
                        Toast.makeText(this@NBPNARequestHistoryActivity,"Session expired.",Toast.LENGTH_SHORT).show()
                        startFresh(this@NBPNARequestHistoryActivity)
                        return@launch
                    }
                    if (nbahista["aprc"]==403454) {
                        startFresh(this@NBPNARequestHistoryActivity)
                        return@launch
                    }
                    Toast.makeText(this@NBPNARequestHistoryActivity,msgd.toString(),1).show()
                }
            }
        }
        // Content is set at once, before either request finishes. The requests update scopes and
        // nbahist later, on the main thread.
        setContent {
            NoroBankScreen()
            setStatusBarColor()
        }
    }

    private fun setStatusBarColor() {
        val window = window
        val color = Color(0xFF748CAB)
        window.statusBarColor = color.toArgb()

        // Passing 0 with this mask clears the light-status-bar bit. Below R, assigning
        // systemUiVisibility replaces every flag, so the light-bar flag is dropped there too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            controller?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

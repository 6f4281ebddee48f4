/*
 * Shows a form for entering a new PIN twice for the card whose last four digits arrive in the l4d
 * extra, then sends it to the card-update endpoint. onCreate fills the top-level cardLastFour and
 * fin before setContent, and the composables and the click handler read them from that top-level
 * state rather than from the activity. Continue calls onContinueClick, which compares the two
 * entries and raises the shared loadModal while the request runs. On a 200 response code it shows
 * a toast and closes the activity through fin. Each new instance of the activity overwrites this
 * top-level state.
 */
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
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

class ApeCardChangePINActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The extra must be present: a missing l4d gives null, and the cast to String throws
        // during onCreate.
        cardLastFour = intent.getStringExtra("l4d") as String
        // Unless testacc is set, FLAG_SECURE blocks screenshots and blanks the screen in recents.
        if (!testacc) {
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE)
        }

        // fin captures this activity so that top-level code can close it. Each onCreate reassigns
        // it.
        fin = {
            finish()
        }
        setContent {
            NoroBankScreen()
            // This runs inside the content lambda, so the bar color is applied again on each
            // composition of the root.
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
            // On API 30+ the light-status-bar bit is cleared, so the icons stay light on the blue
            // bar. Older versions set the layout-fullscreen flag instead.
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

/**
 * Both must be assigned before use: cardLastFour is read when onContinueClick builds the request body, and fin
 * when AppCard renders, otherwise Kotlin throws UninitializedPropertyAccessException.
 */
private lateinit var fin: () -> Unit
lateinit var cardLastFour: String
/**
 * Shared by onContinueClick and AppCard; AppCard's remember holds this same instance, so changes made
 * here show or hide the loading dialog.
 */
private val loadModal = mutableStateOf(false)

/**
 * Centers the PIN card on a dark horizontal gradient that fills the screen.
 */
@Composable
private fun NoroBankScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xFF394555),
                        Color(0xFF181F28)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}

private fun onContinueClick(context: Context, pin1: String, pin2: String) {
    // The dialog is raised first and cleared on every exit: the mismatch return, the end of the
    // response handling, or the lambda handed to requestFailed.
    loadModal.value = true

    // Only equality is checked. For example, "1234" and "1243" stop here with a toast and no
    // request, while any two equal strings are sent, even empty ones.
    if (pin1 != pin2) {
        loadModal.value = false
        Toast.makeText(context, "Mismatched PINs!", Toast.LENGTH_LONG).show()
        return
    } else {
        val http = HttpClient()
        val mapper = jacksonObjectMapper()
        // The body is built before the coroutine starts. Pin 1234 on a card ending 5678 gives
        // {"pin":"1234","last4digits":"5678"}, since mapOf keeps insertion order.
        val body = mapper.writeValueAsString(mapOf("pin" to pin1, "last4digits" to cardLastFour))

        // Dispatchers.Main keeps the toasts and state writes on the UI thread. The client is
        // closed when the coroutine ends, whether it completed or failed.
        GlobalScope.launch(Dispatchers.Main + requestFailed(context) { loadModal.value = false }) {
            val httpResponse = http.post("https://api.bank.example/nbank/mobileapi/v1/apekaner/cards/update") {
                contentType(ContentType.Application.Json)
                setBody(body)
                headers {
                    append("X-NBICC", htpiccode())
                }
            }
            val json: String = httpResponse.body()
            val decodedJson: Map<String, Any> = mapper.readValue(json)
            // Message is read before the check so the failure toast can show the server's text. If
            // the key is absent, the toast reads "null".
            val message = decodedJson["Message"]

            loadModal.value = false
            // Success needs EmersollyResponseCode equal to the Int 200. Any other value, including
            // a missing key, shows Message and leaves the form open for another try.
            if (decodedJson["EmersollyResponseCode"] == 200) {
                Toast.makeText(context, "PIN updated successfully.", Toast.LENGTH_SHORT).show()
                // This closes the activity, unless AppCard has replaced fin with the no-op, in
                // which case the screen stays.
                fin()
            } else {
                Toast.makeText(context, "$message", Toast.LENGTH_LONG).show()
            }
        }.invokeOnCompletion { http.close() }
    }

}

@Composable
private fun AppCard() {
    // Delegating to the remembered loadModal lets this read follow writes from onContinueClick.
    // The dialog's dismiss lambda writes back to that same shared state.
    var showLoading by remember { loadModal }
    // Both entries are held only in this composition and start empty, so recreating the activity
    // clears them.
    var pin1 by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }

    val context = LocalContext.current
    // With no userdata, fin becomes a no-op, so reading it below cannot throw.
    if (userdata == null) { fin = {} }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
    ) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // bktopbar receives fin, which is either the closing action set in onCreate or the
            // no-op set above.
            bktopbar("Change card PIN", fin)

            RoundedDivider()

            Spacer(Modifier.height(8.dp))

            androidx.compose.material3.Text("You are changing your card PIN.",
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = font,
            )
            androidx.compose.material3.Text("To change your card PIN, enter the new PIN and then repeat it.",
                color = Color.Black,
                fontSize = 14.sp,
                fontFamily = font,
            )

            Spacer(Modifier.height(16.dp))

            PINTextField(pin1, { pin1 = it }, "Your new card PIN", enabled = true)
            Spacer(Modifier.height(8.dp))
            PINTextField(pin2, { pin2 = it }, "Repeat the new card PIN", enabled = true)

            Spacer(Modifier.height(16.dp))
            // The click lambda reads pin1 and pin2 when pressed, so it sends the latest typed
            // values.
            androidx.compose.material3.Button(
                onClick = { onContinueClick(context, pin1, pin2) },
                modifier = Modifier.fillMaxWidth(0.8f),
                shape = RoundedCornerShape(30.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = Color(0xBF000000)),
                content = {
                    androidx.compose.material3.Text("Continue",
                        modifier = Modifier,
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = font,
                    )
                }
            )
        }
    }

    // The dismiss lambda only clears the shared flag and does not cancel a request in flight. That
    // request's completion clears the flag again.
    if (showLoading) {
        pl.bravilix.nbank.loadingDialog(
            true,
            "Loading, please wait...", { showLoading = false })
    }
}

/**
 * Holds one composable RowScope lambda that draws a "Continue" label in the card blue at 18 sp.
 */
internal object ComposableSingletonsApeCardChangePINActivityKt {
  internal val lambda1: @Composable RowScope.() -> Unit = {
      Text(
        "Continue",
        color = Color(0xFF748CAB),
        fontSize = 18.sp,
        fontFamily = font,
      )
  }
}

/*
 * Fetches a short-lived code from the bank's API and shows it in a Compose card as two groups of
 * three with a countdown bar. The user can copy the code, request a new one after it expires, or
 * void it. The network functions and the composables share state only through the top-level
 * mutableStateOf holders, so writes from the coroutines recompose the card. The placeholder "XXX
 * XXX" is both the initial text and the marker for no live code, which hides the timer. onCreate
 * must assign fin before a successful void can call it.
 */
package pl.bravilix.nbank

import android.os.Bundle
import androidx.activity.ComponentActivity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.CountDownTimer
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.headers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope

/**
 * Set by onCreate to finish the activity, and replaced with a no-op by AppCard when userdata is
 * null. cancelApeCode calls it after a successful void; reading it before any assignment throws
 * UninitializedPropertyAccessException.
 */
private lateinit var fin: () -> Unit

/**
 * Displayed code text. AppCard compares it against the exact placeholder "XXX XXX" to decide
 * whether to show the timer.
 */
private val apecode = mutableStateOf("XXX XXX")
private val codeExpired = mutableStateOf(false)
/**
 * Expiry as Unix seconds from the last successful fetch, passed to ProgressBarWithTimer as its
 * finish time.
 */
private val exp = mutableStateOf(0)

/**
 * Set true by the top bar's action in AppCard and back to false by the dialog's dismiss callback;
 * the confirm dialog is composed while it is true.
 */
val cancelPrompt = mutableStateOf(false)

/**
 * Suspends on the caller's coroutine, which is launched on Dispatchers.Main, so the state writes
 * and Toasts below run on the main thread. Only a response whose EmersollyResponseCode equals 200
 * changes the code; any other response is routed by its aprc field.
 */
private suspend fun getApeCode(ctx: Context) {
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    val httpResponse = client.get("https://api.bank.example/nbank/mobileapi/v1/apekaner/apecode") {
        headers {
            append("X-NBICC", htpiccode())
            append("Authorization", UTkn.toString())
        }
    }
    // Small JSON integers deserialize as Int, which is why the equality checks against Int
    // literals and the cast of expiry to Int match.
    val response = mapper.readValue<Map<String, Any>>(httpResponse.body<String>())
    client.close()
    val msg = response["Message"]
    if (response["EmersollyResponseCode"] == 200) {
        val rawCode = response["code"] as String
        // codeExpired is reset together with exp, so a fresh code shows the copy button again and
        // hides the expiry notice.
        exp.value = response["expiry"] as Int
        codeExpired.value = false
        // Copies the code into a mutable character list so a space can be inserted. For example,
        // "123456" becomes "123 456". The insert at index 3 needs at least three characters; a
        // shorter code throws IndexOutOfBoundsException.
        val codeChars = rawCode.fold(arrayListOf<Char>()) {
                acc, c -> acc.add(c)
            acc
        }
        // Split the code into two groups of three for display
        codeChars.add(3, ' ')
        apecode.value = codeChars.joinToString(separator = "")
    } else {
        // 403766/401766 and 403454 call startFresh without a message, while 401403/403403 first
        // show "Session expired.".
        if (response["aprc"] == 403766 || response["aprc"] == 401766) {
            startFresh(ctx)
        } else if (response["aprc"] == 401403 || response["aprc"] == 403403) {
            Toast.makeText(ctx, "Session expired.", Toast.LENGTH_SHORT).show()
            startFresh(ctx)
        } else if (response["aprc"] == 403454) {
            startFresh(ctx)
        } else {
            // Any other failure leaves the current code and timer as they are and shows the
            // server's Message. A missing Message prints as "null".
            Toast.makeText(ctx, "$msg", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Launches its own coroutine on the main dispatcher, so it can be called from the dialog's
 * non-suspending callback. Success finishes the activity through fin; failures follow the same
 * aprc routing as getApeCode.
 */
private fun cancelApeCode(ctx: Context) {
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    // The client is closed in invokeOnCompletion, so it is released whether the request succeeds,
    // fails or throws.
    GlobalScope.launch(Dispatchers.Main + requestFailed(ctx)) {
        val httpResponse = client.get("https://api.bank.example/nbank/mobileapi/v1/apekaner/apecode/cancel") {
            headers {
                append("X-NBICC", htpiccode())
                append("Authorization", UTkn.toString())
            }
        }
        val response = mapper.readValue<Map<String, Any>>(httpResponse.body<String>())
        val msg = response["Message"]
        val succeeded = response["EmersollyResponseCode"] == 200
        if (succeeded) {
            fin()
        } else {
            if (response["aprc"] == 403766 || response["aprc"] == 401766) {
                startFresh(ctx)
            } else if (response["aprc"] == 401403 || response["aprc"] == 403403) {
                Toast.makeText(ctx, "Session expired.", Toast.LENGTH_SHORT).show()
                startFresh(ctx)
            } else if (response["aprc"] == 403454) {
                startFresh(ctx)
            } else {
                Toast.makeText(ctx, "$msg", Toast.LENGTH_LONG).show()
            }
        }
    }.invokeOnCompletion { client.close() }
}

class ApeCodeActivity : ComponentActivity() {
    /**
     * fin is assigned first, then the fetch is launched, then the screen is composed. The fetch
     * runs asynchronously, so the card shows the placeholder until the response arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fin = { finish() }
        // requestFailed(this) is added to the coroutine context alongside Dispatchers.Main.
        GlobalScope.launch(Dispatchers.Main + requestFailed(this@ApeCodeActivity)) { getApeCode(this@ApeCodeActivity) }
        showScreen { NoroBankScreen() }
    }
}

@Composable
private fun NoroBankScreen() {
    val gradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFF394555), Color(0xFF181F28))
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient)
            .padding(16.dp)
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}

/**
 * Strips the display space, so "123 456" is copied as "123456". If getSystemService returns null,
 * nothing is copied.
 */
private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    val clip = ClipData.newPlainText("ApeCode", text.replace(" ", ""))
    clipboard?.setPrimaryClip(clip)
}

@Composable
private fun AppCard() {
    // Runs on every recomposition. Without userdata, a successful void leaves the activity open
    // instead of finishing it.
    if (userdata == null)
        fin = { }

    val ctx: Context = LocalContext.current

    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB)),
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF748CAB))
            .padding(16.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The top bar's action opens the void confirmation rather than voiding directly.
            bktopbar("ApeCode") {
                cancelPrompt.value = true
            }

        RoundedDivider()
        Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "This code is used to perform online purchases in stores that are using ApeCode.",
                fontSize = 16.sp,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(8.dp))
            inDev("The ApeCode function is in development.")

            Spacer(modifier = Modifier.height(8.dp))
            RoundedDivider()
            Spacer(modifier = Modifier.height(8.dp))
            Column(
                modifier = Modifier
                    .background(Color(0xBF000000), RoundedCornerShape(12.dp))
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = apecode.value,
                    color = Color(0xFF748CAB),
                    fontSize = 48.sp,
                    fontFamily = font
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The copy button is shown only while codeExpired is false.
                if (!codeExpired.value)
                    Button(
                        onClick = {
                            copyToClipboard(ctx, apecode.value)
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF748CAB)
                        ),
                        modifier = Modifier
                            .height(48.dp)
                            .padding(4.dp)
                    ) {
                        Text("Copy to clipboard")
                    }
                Spacer(modifier = Modifier.height(8.dp))
                // The timer is composed only while a real code is shown. Expiry resets apecode to
                // the placeholder, which removes the timer. A later successful fetch composes it
                // anew, so its remember and LaunchedEffect start over from the new exp.
                if (apecode.value != "XXX XXX")
                    ProgressBarWithTimer(
                exp.value,
                Color(0xAA2B71C9),
                Color(0xFF748CAB)
                    )
                Spacer(modifier = Modifier.height(8.dp))
                if (codeExpired.value) {
                    Text(
                        text = "Your code expired.",
                        color = Color(0xFF748CAB),
                        fontSize = 18.sp,
                        fontFamily = font
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // On success, the expiry notice and this button disappear because getApeCode
                    // resets codeExpired.
                    Button(
                        onClick = {
                            GlobalScope.launch(Dispatchers.Main + requestFailed(ctx)) { getApeCode(ctx) }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF748CAB)
                        ),
                        modifier = Modifier
                            .height(48.dp)
                            .padding(4.dp)
                    ) {
                        Text("Request a new code")
                    }
                }
            }
        }
    }
    // The dismiss lambda clears cancelPrompt; the result lambda voids the code only when it
    // receives true.
    if (cancelPrompt.value)
        confirmDialog(true, { cancelPrompt.value = false }, { if (it) cancelApeCode(ctx) }, titleText = "You are about to void your current ApeCode. Are you sure you want to do that?")
}

@Composable
private fun ProgressBarWithTimer(
    finishTimestamp: Int, // Unix timestamp (seconds)
    trackColor: Color = Color(0x40000000),
    color: Color = Color(0xFF000000)
) {
    // Seconds left until finishTimestamp; a timestamp 90 s after now gives 90. It is recomputed on
    // each recomposition, but remember and the once-only LaunchedEffect keep the first value.
    val totalDuration = (finishTimestamp - (System.currentTimeMillis() / 1000)).toInt() // Total seconds
    val timeLeft = remember { mutableStateOf(totalDuration) }
    val progress = remember { mutableStateOf(1f) }

    // Countdown logic
    LaunchedEffect(Unit) {
        // Counts down in one-second steps. With totalDuration 90, a tick at 45000 ms left gives
        // timeLeft 45 and progress 45/90 = 0.5.
        object : CountDownTimer((totalDuration * 1000).toLong(), 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                timeLeft.value = (millisUntilFinished / 1000).toInt()
                progress.value = timeLeft.value / totalDuration.toFloat()
                // Integer division makes a last tick under one second read 0, which expires the code
                // here; when no tick reads 0, onFinish expires it.
                if (timeLeft.value <= 0) {
                    codeExpired.value = true
                    apecode.value = "XXX XXX"
                }
            }

            /**
             * Empties the bar and marks the code expired. Resetting apecode also removes this
             * composable from the card.
             */
            override fun onFinish() {
                timeLeft.value = 0
                progress.value = 0f
                codeExpired.value = true
                apecode.value = "XXX XXX"
            }
        }.start()
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        LinearProgressIndicator(
            progress = progress.value,
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(6.dp)
                .clip(RoundedCornerShape(20.dp)),
            color = color,
            trackColor = trackColor,
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(
            text = formatTime(timeLeft.value),
            color = color,
            fontSize = 16.sp,
            fontFamily = font
        )
    }
}

// Helper function to format time
fun formatTime(seconds: Int): String {
    // For example, 125 seconds formats as "02:05". Minutes are not capped, so 3600 gives "60:00".
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    return String.format("%02d:%02d", minutes, remainingSeconds)
}

/**
 * Each value is composable content for a RowScope slot, such as a button label, showing "Copy
 * code" or "Refresh code" in black 18 sp text with font.
 */
internal object ComposableSingletonsApeCodeActivityKt {
  internal val lambda1: @Composable RowScope.() -> Unit = {
      Text(
        "Copy code",
        color = Color.Black,
        fontSize = 18.sp,
        fontFamily = font,
      )
  }

  internal val lambda2: @Composable RowScope.() -> Unit = {
      Text(
        "Refresh code",
        color = Color.Black,
        fontSize = 18.sp,
        fontFamily = font,
      )
  }
}

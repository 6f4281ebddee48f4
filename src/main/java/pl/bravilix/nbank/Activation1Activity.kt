/*
 * Runs the first activation step: the user enters a username and surname, the pair is posted as
 * JSON to the activate/s1 endpoint, and a reply containing a token moves the flow on to
 * Activation2EmailActivity, while any other reply shows its Message in a toast. Each request
 * carries an X-NBICC header from htpiccode, which turns a 9-digit time-based code into letters via
 * md5 and nbhex. The private loadModal state is set by onContinueClick and observed by AppCard,
 * which shows a loading dialog while it is true. UTkn is top-level and is written by
 * Activation2EmailActivity.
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
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import dev.turingcomplete.kotlinonetimepassword.HmacAlgorithm
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordConfig
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordGenerator
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.internal.composableLambdaInstance

class Activation1Activity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // FLAG_SECURE is applied only when testacc is false, so with testacc set to true this
        // screen can be captured.
        if (!testacc) {
            this.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        this.setContent {
            NoroBankScreen()
            // This is called inside the setContent lambda, so it runs whenever the root content
            // composes, not once after setContent returns.
            setStatusBarColor()
        }
    }

    @Deprecated("back")
    override fun onBackPressed() {
        super.onBackPressed()
        // finish() runs after super in every case, so the activity also closes when a registered
        // back callback has consumed the press and super did not finish it.
        finish()
    }

    private fun setStatusBarColor() {
        window.apply {
            statusBarColor = Color(0xFF748CAB).toArgb()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Passing 0 as the value with the light-status-bars mask clears that bit, so the
                // status bar icons are drawn light on the tinted bar.
                insetsController?.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                // This is a plain assignment, so it replaces every earlier systemUiVisibility flag
                // with LAYOUT_FULLSCREEN alone.
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
    }
}

/**
 * Base address for the activation calls; onContinueClick appends /activate/s1 to it.
 */
const val uri = "https://api.bank.example/nbank/mobileapi/v1"

// The activation token during activation, and the stored app token once MainActivity has checked it.
var UTkn: String? = null
/**
 * Top-level state that outlives any single activity instance. onContinueClick writes it from
 * outside composition, and AppCard observes the same object.
 */
private var loadModal = mutableStateOf(false)

// Maps every hex digit 0..f to a letter g..v
fun String.nbhex(): String = this.lowercase()
    .map { "ghijklmnopqrstuv"[it.digitToInt(16)] }
    .joinToString("")

/**
 * Hashes the string's UTF-8 bytes and returns the digest as lowercase hex, always 32 characters
 * whatever the input length.
 */
@OptIn(ExperimentalStdlibApi::class)
fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    return md.digest(this.toByteArray()).toHexString()
}

// Time-based code sent in the X-NBICC request header
fun htpiccode(): String {
    // With a 9-digit code and a 5-second step, the value changes every 5 seconds, so two headers
    // built more than one step apart differ.
    val config = TimeBasedOneTimePasswordConfig(
        codeDigits = 9,
        timeStep = 5,
        timeStepUnit = TimeUnit.SECONDS,
        hmacAlgorithm = HmacAlgorithm.SHA1, 
    )
    val gen = TimeBasedOneTimePasswordGenerator(
        secret = "TOTP_SECRET_PLACEHOLDER".toByteArray(),
        config = config,
    )
    // Worked chain: a 9-character digit string becomes a 32-character md5 hex string, and nbhex
    // then maps each hex digit to a letter, giving 32 letters from g to v.
    return gen.generate().md5().nbhex()
}


@Composable
private fun NoroBankScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(0xFF394555), Color(0xFF181F28)))),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}

private fun onContinueClick(context: Context, username: String, surname: String) {
    if(username == "254253520" && surname == "DevDisplay") {
        val intent = Intent(context, DevDisplay::class.java)
        context.startActivity(intent)
        return
    }
    // The flag is raised before launching so the dialog appears at once. The success path clears
    // it after parsing, and the lambda handed to requestFailed sets it false too.
    loadModal.value = true
    // A new client is made for each click and closed in invokeOnCompletion, which runs whether the
    // coroutine completes normally or with an exception.
    val client = HttpClient()
    val objectMapper = jacksonObjectMapper()
    // Jackson writes the map as one JSON object, for example {"username":"u","surname":"s"}, and
    // it is serialized before the coroutine starts.
    val body = objectMapper.writeValueAsString(mapOf("username" to username, "surname" to surname))
    // requestFailed's result is added to the context alongside Dispatchers.Main, so the body runs
    // on the main thread and can set state, start activities and show toasts directly.
    GlobalScope.launch(Dispatchers.Main + requestFailed(context) { loadModal.value = false }) {
        val statement: HttpStatement = client.prepareRequest {
            url("$uri/activate/s1")
            contentType(ContentType.Application.Json)
            setBody(body)
            headers {
                // The header is computed while each request is built, so it carries the code for
                // the current 5-second step.
                append("X-NBICC", htpiccode())
            }
            method = HttpMethod.Post
        }
        val response: HttpResponse = statement.execute()
        val responseBody: String = response.body()
        // The reply must be a JSON object. Any other body makes readValue throw, leaving the
        // coroutine to finish through its context.
        val json: Map<String, Any> =
            objectMapper.readValue(responseBody, object : TypeReference<Map<String, Any>>() {})
        // The message is read before the branch. If the key is absent it is null, and the toast
        // shows the text "null".
        val message = json["Message"]
        loadModal.value = false
        // Success is decided only by whether the token key is present. Its toString() value
        // becomes the extra that Activation2EmailActivity stores in UTkn.
        if (json.containsKey("token")) {
            val token = json["token"]
            val intent = Intent(context, Activation2EmailActivity::class.java)
            intent.putExtra("token", token.toString())
            context.startActivity(intent)
        } else {
            Toast.makeText(context, message.toString(), Toast.LENGTH_LONG).show()
        }
    }.invokeOnCompletion { client.close() }
}

@Composable
private fun AppCard() {
    // remember returns the shared loadModal object itself, so when the dialog callback sets
    // showLoading to false, onContinueClick's flag is cleared as well.
    var showLoading by remember { loadModal }
    // These values are held by remember, not rememberSaveable, so they are lost when the activity
    // is recreated.
    var username by remember { mutableStateOf("") }
    var surname by remember { mutableStateOf("") }
    val context = LocalContext.current
    Card(
        shape = RoundedCornerShape(20.dp),
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text("Welcome to Noro Bank!", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color.Black, fontFamily = font)
            Spacer(modifier = Modifier.height(8.dp))
            Text("Let's start by activating the app", fontSize = 16.sp, color = Color.Black, fontFamily = font)
            Spacer(modifier = Modifier.height(16.dp))

            // The username field opens a numeric keyboard, while surnameTextField below uses the
            // default keyboard type.
            CustomTextField(value = username, onValueChange = { username = it }, placeholder = "Your username")
            Spacer(modifier = Modifier.height(8.dp))
            surnameTextField(value = surname, onValueChange = { surname = it }, placeholder = "Your surname" )
            Spacer(modifier = Modifier.height(16.dp))

            Button(
                onClick = {
                   onContinueClick(context, username, surname)
                },
                modifier = Modifier.fillMaxWidth(0.8f),
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
            ) {
                Text("Continue", color = Color(0xFF00B3A3), fontSize = 16.sp, fontFamily = font)
            }

            Spacer(modifier = Modifier.height(8.dp))


            Text("or", fontSize = 14.sp, color = Color.Black, fontFamily = font)

            Spacer(modifier = Modifier.height(8.dp))

            // This path skips the username request entirely and opens ActivationQRActivity
            // directly.
            Button(
                onClick = {
                   val intent = Intent(context, ActivationQRActivity::class.java)
                    context.startActivity(intent)
                },
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF748CAB))
            ) {
                Text("Scan QR Code", color = Color(0xFF00AFAD), fontSize = 16.sp, fontFamily = font )
            }
        }
    }
    // The dialog is placed after the Card in the same parent, and whether it shows is decided
    // again on each recomposition from loadModal.
    if (showLoading) {
        loadingDialog(true, "Loading, please wait...", fun() { showLoading = false })
    }
}

@Composable
private fun CustomTextField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // The background is drawn between the two paddings: a 4dp outer margin, then 12dp of inner
    // space, so the text sits 16dp from the field's outer edge.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .background(Color(0xBF000000), RoundedCornerShape(30.dp))
            .padding(12.dp),
        textStyle = TextStyle(color = Color(0xFF748CAB), fontSize = 16.sp, fontFamily = font),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, capitalization = KeyboardCapitalization.None),
        singleLine = true,
        decorationBox = { innerTextField ->
            if (value.isEmpty()) {
                // The placeholder is drawn only while the value is empty. innerTextField is always
                // called after it, so the cursor and any typed text still appear.
                Text(placeholder, color = Color(0x80748CAB), fontSize = 16.sp, fontFamily = font)
            }
            innerTextField()
        }
    )
}



@Composable
fun surnameTextField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .background(Color(0xBF000000), RoundedCornerShape(30.dp))
            .padding(12.dp),
        textStyle = TextStyle(color = Color(0xFF748CAB), fontSize = 16.sp, fontFamily = font),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
        singleLine = true,
        decorationBox = { innerTextField ->
            if (value.isEmpty()) {
                Text(placeholder, color = Color(0x80748CAB), fontSize = 16.sp,  fontFamily = font)
            }
            innerTextField()
        }
    )
}

/**
 * Each field is created once when the object loads and is reused on every recomposition.
 */
object ComposableSingletonsActivation1ActivityKt {
    /**
     * false turns off invalidation tracking. The body reads no state, so it never needs
     * recomposing on its own.
     */
    @JvmField
    var lambda_1: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1510232681, false, @Composable { _: RowScope ->
        Text("Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    /**
     * Built under its own fixed key with tracking off, as lambda_1 is. Its body reads no state, so
     * the shared instance never changes.
     */
    @JvmField
    var lambda_2: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-268606752, false, @Composable { _: RowScope ->
        Text("Activate using online banking", color = Color.Black, fontSize = 14.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    /**
     * Both getters return the current field values, so any reassignment of these vars is seen by
     * later callers.
     */
    internal fun getLambda_1(): @Composable (RowScope.() -> Unit) = lambda_1

    internal fun getLambda_2(): @Composable (RowScope.() -> Unit) = lambda_2
}

/*
 * Shows a portrait screen where the user types a code and sends it to the activation service. The
 * activity sets up the window and status bar, then composes NoroBankScreen, which centres AppCard
 * over a gradient. AppCard keeps the typed code in remembered state and hands it to
 * onContinueClick when Continue is pressed. onContinueClick either opens DevDisplay for devpin, or
 * posts UTkn as actoken plus the code as JSON in a coroutine. On a 200 response code it opens
 * ActivationSetCodeActivity; otherwise it shows the server message. The Start again button calls
 * startFresh directly.
 */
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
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
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The activity only configures the window and sets the Compose content. All UI and network logic
 * lives in the file-level functions below.
 */
class Activation3HashCodeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // FLAG_SECURE keeps the window out of screenshots, screen recordings and the recent-apps
        // thumbnail. It is applied only when testacc is false, so with testacc true the screen can
        // be captured.
        if (!testacc) window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // setStatusBarColor is called from inside the composition lambda, so it runs again on
        // every recomposition of this root content rather than once in onCreate.
        setContent {
            NoroBankScreen()
            setStatusBarColor()
        }
    }

    override fun onBackPressed() {
        // Domyślne zachowanie: wraca do poprzedniej aktywności / poza aplikację.
        super.onBackPressed()
    }

    /**
     * Paints the status bar in the card colour. From API 30 (VERSION_CODES.R) it passes 0 under
     * the APPEARANCE_LIGHT_STATUS_BARS mask, which clears that bit so the icons draw light.
     */
    private fun setStatusBarColor() {
        val window: Window = window
        window.statusBarColor = Color(0xFF748CAB).toArgb()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // This is a plain assignment, so every other systemUiVisibility flag on the decor view
            // is replaced by LAYOUT_FULLSCREEN alone.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

@Composable
private fun NoroBankScreen() {
    // The two stops run left to right across the full box, and the card is centred on top.
    val gradientColors = listOf(
        Color(0xFF394555),
        Color(0xFF181F28)
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(colors = gradientColors)),
        contentAlignment = Alignment.Center,
    ) {
        AppCard()
    }
}
/**
 * Receives the raw text from the field with no length or digit check. Whatever the field holds is
 * either matched against devpin or posted unchanged.
 */
private fun onContinueClick(context: Context, code : String) {
    // This fixed code opens the developer display instead of contacting the server
    if (code == devpin) {
        val intent = Intent(context, DevDisplay::class.java)
        context.startActivity(intent)
        // Returning here means the HTTP client below is never created on the developer path.
        return
    }
    // A new client is created per press and closed by invokeOnCompletion once the launched
    // coroutine ends.
    val client = HttpClient()

    val mapper = jacksonObjectMapper()

    // Jackson serialises the map, so the values are escaped and a null UTkn is written as JSON
    // null. For example, a code of 1234 is sent as the JSON string "1234".
    val body = mapper.writeValueAsString(mapOf("actoken" to UTkn, "code" to code))

    // GlobalScope ties the request to no screen lifecycle, so it keeps running after this activity
    // is left. Dispatchers.Main lets the Toast and startActivity calls below run on the UI thread
    // while the post suspends. requestFailed(context) is merged into the same coroutine context.
    GlobalScope.launch(Dispatchers.Main + requestFailed(context)) {

        val response = client.post("https://api.example-bank.example/nbank/mobileapi/v1/activate/s2/apppin") {
            contentType(ContentType.Application.Json)
            setBody(body)
            headers{
                // The X-NBICC header value comes from htpiccode(), evaluated inside the coroutine
                // just before the request is sent.
                append("X-NBICC", htpiccode())
            }
        }

        val data = response.body<String>()
        // The body is parsed as an untyped map, so JSON integers arrive as Int and compare equal
        // to 200 below. A code sent as the string "200" would not match.
        val map: Map<String, Any> = mapper.readValue(data)
        // If Message is absent, msg is null and the Toast below shows the text "null".
        val msg = map["Message"]
        val responseCode = map["EmersollyResponseCode"]
        // Any value other than the number 200, including an absent field, takes the error branch.
        if (responseCode == 200) {
            // The next screen is started without finishing this activity, which stays in the back
            // stack.
            val intent = Intent(context, ActivationSetCodeActivity::class.java)
            context.startActivity(intent)

        } else {
            // This code makes the activation start over
            if (map["aprc"] == 403766) startFresh(context)
            // The Toast runs after startFresh as well, so the server message is shown even when
            // the activation restarts.
            Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show()
        }
    }.invokeOnCompletion { client.close() }


}

@Composable
private fun AppCard() {
    // The typed code survives recomposition through remember. It is not saved state, so it resets
    // if the activity is recreated.
    var code by remember { mutableStateOf("") }
    // This context is passed to onContinueClick and startFresh to start activities and show
    // Toasts.
    val ctx = LocalContext.current

    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)  // 90% of screen width
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = "Welcome to Noro Bank!",
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Due to security reasons, you need to enter your Account Security Code.",
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Please enter your Account Security Code below",
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(16.dp))
            CustomTextField(
                value = code,
                onValueChange = { code = it },
                placeholder = "Account Security Code"
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The click lambda reads code only when pressed, so the latest typed text is what gets
            // sent.
            Button(
                onClick = {

                    onContinueClick(ctx, code)


                },
                modifier = Modifier.fillMaxWidth(0.8f),
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
            ) {
                Text(
                    text = "Continue",
                    color = Color(0xFF555C6B),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = font
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Blend background with card color
            Button(
                onClick = {
                    startFresh(ctx)
                },
                shape = RoundedCornerShape(30.dp),

                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF748CAB))
            ) {
                Text(
                    text = "Start again",
                    color = Color.White,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
@Composable
private fun CustomTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String
) {
    // Masks the text with '•' and asks for the numeric password keyboard. The keyboard type only
    // chooses the soft keyboard, so any characters that arrive by paste or hardware keys reach
    // onValueChange unchanged.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .background(
                color = Color(0xBF000000),
                shape = RoundedCornerShape(30.dp)
            )
            .padding(12.dp),
        textStyle = TextStyle(
            color =  Color(0xFF748CAB),
            fontSize = 16.sp,
            fontFamily = font
        ),
        visualTransformation = PasswordVisualTransformation('•'),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            keyboardType = KeyboardType.NumberPassword,
        ),
        singleLine = true,
        decorationBox = { innerTextField ->
            if (value.isEmpty()) {
                // The placeholder is added only while value is empty. innerTextField is called in
                // both cases, so the editable text is always composed.
                Text(
                    text = placeholder,
                    color = Color(0x80748CAB),
                    fontSize = 16.sp,
                    fontFamily = font
                )
            }
            innerTextField()
        }
    )
}

object ComposableSingletonsActivation3HashCodeActivityKt {
    @JvmField
    var lambda_1: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1987339508, false, @Composable { _: RowScope ->
        Text("Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    @JvmField
    var lambda_2: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1229210755, false, @Composable { _: RowScope ->
        Text("Cancel", color = Color.Black, fontSize = 14.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    /**
     * Both getters return whatever the fields hold at call time, so reassigning lambda_1 or
     * lambda_2 changes what later callers receive.
     */
    internal fun getLambda_1(): @Composable (RowScope.() -> Unit) = lambda_1

    internal fun getLambda_2(): @Composable (RowScope.() -> Unit) = lambda_2
}

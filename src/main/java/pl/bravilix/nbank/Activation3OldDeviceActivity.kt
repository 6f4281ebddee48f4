/*
 * Shows a portrait screen asking for the App PIN of another device that already has a session. It
 * names that device from the devmodel intent extra and sends the PIN to the activation service.
 * onCreate stores the extra in the top-level devmodel before composing, and AppCard keeps the
 * typed PIN in remembered state. Continue routes the PIN through onContinueClick, which opens
 * DevDisplay for devpin or posts UTkn and the PIN as JSON in a coroutine. On response code 200 it
 * opens ActivationSetCodeActivity; otherwise it shows the server message. The second button calls
 * startFresh to begin a new device session.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.databind.ObjectMapper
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

class Activation3OldDeviceActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // devmodel must be assigned before setContent, because AppCard reads it while composing.
        // getStringExtra returns null when the extra is absent, and the prompt then ends with
        // "from a device null".
        devmodel = intent.getStringExtra("devmodel")

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // This is the same screen-capture protection as the other activation screens and is
        // skipped only when testacc is true.
        if (!testacc) window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // setStatusBarColor runs from inside the composition lambda, so each recomposition of the
        // root content repeats it.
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
     * Sets the status bar to the card colour. From API 30 it clears APPEARANCE_LIGHT_STATUS_BARS
     * by passing 0 under that mask. Below API 30 it overwrites systemUiVisibility with
     * LAYOUT_FULLSCREEN alone.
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
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

/**
 * Package-wide mutable holder for the other device's model, written by onCreate and read by
 * AppCard. As a top-level var it keeps the last value across activity instances until onCreate
 * writes it again.
 */
var devmodel: String? = ""
@Composable
private fun NoroBankScreen() {
    val gradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFF394555), Color(0xFF181F28))
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}

@Composable
private fun AppCard() {
    val cardShape = RoundedCornerShape(20.dp)
    // Kept only in remember, so the typed PIN resets if the activity is recreated.
    var appPin by remember { mutableStateOf("") }
    val context = LocalContext.current

    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .padding(16.dp),
        shape = cardShape,
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF748CAB)
        )
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Welcome to Noro Bank!",
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(8.dp))
            // devmodel is read at composition time. It is a plain var, not Compose state, so a
            // later change would not recompose this text.
            Text(
                text = "You have a session on a different device. To proceed, you need to enter your App PIN from a device $devmodel",
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = font,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Please enter your App PIN below",
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(16.dp))
            CustomTextField(
                value = appPin,
                onValueChange = { appPin = it },
                placeholder = "App PIN"
            )
            Spacer(modifier = Modifier.height(16.dp))
            // appPin is read when the button is pressed, so the latest text is sent with no length
            // or digit check.
            Button(
                onClick = {
                    onContinueClick(context, appPin)
                },
                modifier = Modifier.fillMaxWidth(0.8f),
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
            ) {
                Text("Continue", color = Color.White, fontSize = 16.sp, fontFamily = font)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Calls startFresh immediately; the typed PIN is not sent.
            Button(
                onClick = {
                    startFresh(context)
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF748CAB)),
                shape = RoundedCornerShape(30.dp)
            ) {
                Text("Create new device session", color = Color.White, fontSize = 16.sp, fontFamily = font)
            }
        }
    }
}

@Composable
private fun CustomTextField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .background(Color(0xBF000000), RoundedCornerShape(30.dp))
            .padding(12.dp),
        textStyle = androidx.compose.ui.text.TextStyle(
            color = Color(0xFF748CAB),
            fontSize = 16.sp,
            fontFamily = font
        ),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            keyboardType = KeyboardType.NumberPassword
        ),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation('\u2022'),
        decorationBox = { innerTextField ->
            if (value.isEmpty()) {
                // The placeholder is shown only while value is empty. innerTextField is still
                // called afterwards, so the editable text is always composed.
                Text(placeholder, color = Color(0x80748CAB), fontSize = 16.sp, fontFamily = font)
            }
            innerTextField()
        }
    )
}





/**
 * Uses if/else rather than an early return. The client and mapper are created only in the else
 * branch, never on the developer path.
 */
private fun onContinueClick(context: Context, code: String){
    // Developer code opens the diagnostics screen instead of contacting the server
    if (code == devpin){
        val intent: Intent = Intent(context, DevDisplay::class.java)
        context.startActivity(intent)
    }else{
    // A fresh client is made per press and closed in invokeOnCompletion, whatever the outcome.
    val client: HttpClient = HttpClient()
    val mapper: ObjectMapper = jacksonObjectMapper()
    // Jackson escapes the values and writes a null UTkn as JSON null. The code is always a JSON
    // string, so a PIN of 0042 is sent as "0042" with its leading zeros.
    val data: String = mapper.writeValueAsString(mapOf("actoken" to UTkn, "code" to code))
    // GlobalScope keeps the request alive after the activity is left. The main dispatcher lets the
    // Toast and startActivity calls run on the UI thread, and requestFailed(context) is merged
    // into the same context.
    GlobalScope.launch(Dispatchers.Main + requestFailed(context)) {
        val response = client.post("https://api.bank.example/nbank/mobileapi/v1/activate/s2/devpin") {
            contentType(ContentType.Application.Json)
            setBody(data)
            headers {
                // The X-NBICC header is filled from htpiccode() inside the coroutine, just before
                // sending.
                append("X-NBICC", htpiccode())
            }
        }
        val responseBody: String = response.body<String>()
        // The body is parsed as an untyped map. JSON integers become Int, so only a numeric 200
        // counts as success below.
        val json: Map<String, Any> = mapper.readValue(responseBody)
        val message = json["Message"]


        // The failure case is checked first. Any value other than 200, including an absent field
        // read as null, enters this branch.
        if (json["EmersollyResponseCode"] != 200) {
            // An aprc of 403766 calls startFresh, and the message is still shown afterwards. Any
            // other aprc only shows the message.
            if (json["aprc"] == 403766) {
                startFresh(context)
            }
            // message.toString() gives the text "null" when the server sent no Message field.
            Toast.makeText(context, message.toString(), Toast.LENGTH_LONG).show()
        } else {
            // Opens the PIN-setting step without finishing this activity.
            val intent: Intent = Intent(context, ActivationSetCodeActivity::class.java)
            context.startActivity(intent)
        }
    }.invokeOnCompletion { client.close() }

    }
}

/**
 * Forwards to lambda_1 of the singleton object on each call, so it renders whatever that field
 * currently holds.
 */
val activation3OldDeviceContinueLabel:  @Composable RowScope.() -> Unit = { ComposableSingletonsActivation3OldDeviceActivityKt.lambda_1(this) }

/**
 * Builds its Cancel text directly instead of going through the singleton object.
 */
val activation3OldDeviceCancelLabel:  @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Color.Black, fontSize = 14.sp, fontFamily = font) }

object ComposableSingletonsActivation3OldDeviceActivityKt {
    @JvmField
    var lambda_1: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1192718484, false, @Composable { _: RowScope ->
        Text("Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)
}

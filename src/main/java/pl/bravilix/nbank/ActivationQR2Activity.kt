/*
 * Handles the second step of activation through online banking. The user types the activation code
 * shown in the portal, and it is posted together with the token that the QR step stored in UTkn.
 * The activity only configures the window and sets the content. NoroBankScreen centres AppCard,
 * which keeps the code in remembered state until Continue hands it to onContinueClick.
 * onContinueClick opens DevDisplay for devpin, or else posts a template-built JSON body in a
 * coroutine. It opens ActivationSetCodeActivity on response code 200, or calls startFresh for aprc
 * 403766 and shows the message.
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope

class ActivationQR2Activity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Blocks screenshots and screen recording of the code entry unless testacc is true.
        if (!testacc) window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // setStatusBarColor is invoked inside the content lambda, so it repeats on each
        // recomposition of the root.
        setContent {
            NoroBankScreen()
            setStatusBarColor()
        }
    }

    /**
     * On API 30 and later the light-status-bar bit is cleared so the icons draw light over the
     * card colour. Earlier versions have their whole systemUiVisibility replaced by
     * LAYOUT_FULLSCREEN.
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

@Composable
private fun NoroBankScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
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


/**
 * No length or digit check is made on code. The field's text is compared with devpin and otherwise
 * sent as is.
 */
private fun onContinueClick(context: Context, code: String) {
    if (code == devpin) {
        context.startActivity(Intent(context, DevDisplay::class.java))
    } else {
    // Created per press and closed in invokeOnCompletion after the coroutine ends for any reason.
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    // Built with string templates rather than the mapper, so each value is inserted as its text
    // form. For example, a null UTkn appears as "actoken":"null".
    val requestBody = "{\"actoken\":\"${UTkn}\", \"code\":\"${code}\"}"

    // GlobalScope keeps the request running after the screen is left. The main dispatcher runs the
    // Toast and startActivity on the UI thread, with requestFailed(context) merged into the
    // context.
    GlobalScope.launch(Dispatchers.Main + requestFailed(context)) {
        // preparePost builds a statement and execute() sends it. The response is then read in full
        // as text on the next line.
        val resp = client.preparePost {
            url("https://api.bank.example/nbank/mobileapi/v1/activate/s2/oba")
            contentType(ContentType.Application.Json)
            setBody(requestBody)
            headers {
                append(
                    "X-NBICC",
                    htpiccode()
                )
            }
        }.execute()
        // Parsed into Map<String, Any?>. JSON integers become Int, so only a numeric 200 passes
        // the check below.
        var responseJson: Map<String, Any?> = mapper.readValue(resp.body<String>())
        var message = responseJson["Message"]

        // Any other value, including an absent field, falls to the error branch.
        if (responseJson["EmersollyResponseCode"] == 200) {
            // The next step is started on top of this activity, which stays in the back stack.
            context.startActivity(Intent(context, ActivationSetCodeActivity::class.java))
        } else {
            // An aprc of 403766 triggers startFresh before the message. The Toast follows either
            // way.
            if (responseJson["aprc"] == 403766) {
                startFresh(context)
            }
            // The template renders an absent Message as the text null.
            Toast.makeText(context, "$message", Toast.LENGTH_LONG).show()
        }
    }.invokeOnCompletion { client.close() }
}
}

@Composable
private fun AppCard() {
    // Held only in remember, so it resets if the activity is recreated.
    var activationCode by remember { mutableStateOf("") }
    val context = LocalContext.current

    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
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
            Text(
                text = "You are activating your app using online banking. To proceed, you need to enter your activation code visible in the online banking portal.",
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Please enter your activation code below",
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Custom TextField bez widocznej odmiany kolorów
            CustomTextField(
                value = activationCode,
                onValueChange = { activationCode = it },
                placeholder = "Activation code"
            )

            Spacer(modifier = Modifier.height(16.dp))

            // activationCode is read at press time, so the latest text is sent.
            Button(
                onClick = { onContinueClick(context, activationCode) },
                modifier = Modifier.fillMaxWidth(0.8f),
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
            ) {
                Text(
                    text = "Continue",
                    color = Color(0xFF748CAB),
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    fontFamily = font
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Restarts immediately through startFresh without sending the code.
            Button(
                onClick = { startFresh(context) },
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF748CAB))
            ) {
                Text(text = "Start from the beginning", color = Color.Black, fontSize = 16.sp, fontFamily = font)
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
    // PasswordVisualTransformation() with no argument masks with the default bullet character.
    // NumberPassword only picks the soft keyboard and does not filter what onValueChange receives.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .background(Color(0xBF000000), RoundedCornerShape(30.dp))
            .padding(12.dp),
        textStyle = TextStyle(
            color = Color(0xFF748CAB),
            fontSize = 16.sp,
            fontFamily = font
        ),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            keyboardType = KeyboardType.NumberPassword
        ),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        decorationBox = { innerTextField ->
            if (value.isEmpty()) {
                // Drawn only while value is empty; innerTextField is composed in both cases.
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

/**
 * A prebuilt RowScope Continue label that can be passed as Button content.
 */
val activationQR2ContinueLabel:  @Composable RowScope.() -> Unit = { Text(text = "Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font) }

/**
 * The matching RowScope Cancel label, in black at a smaller size.
 */
val activationQR2CancelLabel:  @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Color.Black, fontSize = 14.sp, fontFamily = font) }

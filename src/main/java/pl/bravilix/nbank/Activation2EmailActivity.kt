/*
 * Runs the emailed-code step of activation: onCreate copies the token extra from the first step
 * into UTkn, and the card collects the code the user received. onContinueClick posts the token and
 * code as JSON with the X-NBICC header, then routes by the reply. When EmersollyResponseCode is
 * 200, the user goes on to the hash-code, old-device or set-code screen, depending on which key is
 * present. Any other reply shows its Message, after first calling startFresh when aprc is 403766.
 * The Restart Process button calls startFresh directly.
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
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.internal.composableLambdaInstance

class Activation2EmailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // UTkn is overwritten with the extra. If the activity starts without one, UTkn becomes
        // null and the request body sends actoken as null.
        UTkn = getIntent().getStringExtra("token")
        if (!testacc) {
            this.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        this.setContent {
            NoroBankScreen()
            // Called inside the setContent lambda, so it runs whenever the root content composes.
            setStatusBarColor()
        }
    }

    @Deprecated("onBackPressed() nie użyty wczesniej, oznaczam as deprecated")
    @Suppress("DeprecatedCallableAddReplaceWith")
    override fun onBackPressed() {
        // Default back handling only; unlike Activation1Activity, there is no extra finish() call.
        super.onBackPressed()
    }

    private fun setStatusBarColor() {
        window.apply {
            statusBarColor = Color(0xFF748CAB).toArgb()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insetsController?.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
    }
}

@Composable
private fun NoroBankScreen() {
    val gradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFF394555), Color(0xFF181F28))
    )

    Box(
        modifier = Modifier.fillMaxSize().background(gradient),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}
private fun onContinueClick(context: Context,code: String){
    if (code == devpin) {
        val intent = Intent(context, DevDisplay::class.java)
        context.startActivity(intent)
        return
    }
    val client = HttpClient()
    val mapper = jacksonObjectMapper()

    // The body is built before launching, so it captures UTkn and the code as they are at the
    // moment of the click.
    val body = mapper.writeValueAsString(mapOf("actoken" to UTkn, "code" to code))


            // Unlike the first step, no loading flag is raised here. The UI stays interactive
            // while the request runs, so repeated clicks start parallel requests.
            GlobalScope.launch(Dispatchers.Main + requestFailed(context)) {
                val httpResponse: HttpResponse = client.post("https://api.bankapp.example/nbank/mobileapi/v1/activate/s2/email") {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    headers {
                        append("X-NBICC", htpiccode())
                    }
                }
                val responseBody: String = httpResponse.body()
                // The reified readValue takes its type from the declared Map<String, Any>, so
                // every JSON value arrives boxed.
                val json:Map<String, Any> = mapper.readValue(responseBody)
                val resMsg = json["Message"]
                // Jackson turns small JSON integers into Int, so 200 matches this Int literal. A
                // value sent as the string "200", or one too large for an Int and parsed as a
                // Long, does not match.
                if (json["EmersollyResponseCode"] == 200) {
                    // asecode is checked before devcode, so a reply that carries both keys goes to
                    // the hash-code screen.
                    if (json.containsKey("asecode")) {
                        val intent = Intent(context, Activation3HashCodeActivity::class.java)
                        context.startActivity(intent)
                    } else if (json.containsKey("devcode")) {
                        // The cast throws if devcode is null or not a string, for example a
                        // number, and an exception here ends the coroutine before any screen
                        // starts.
                        val devcode = json["devcode"] as String
                        val intent = Intent(context, Activation3OldDeviceActivity::class.java)
                        intent.putExtra("devmodel", "$devcode")
                        context.startActivity(intent)
                    } else {
                        val intent = Intent(context, ActivationSetCodeActivity::class.java)
                        context.startActivity(intent)
                    }
                } else {
                    // There is no return after startFresh, so the toast below still shows after
                    // the restart begins.
                    if (json["aprc"] == 403766) {
                        startFresh(context)
                    }
                    Toast.makeText(context, resMsg.toString(), Toast.LENGTH_LONG).show()
                }
            }.invokeOnCompletion { client.close() }
}

@Composable
private fun AppCard() {
    // The code survives recomposition but not recreation of the activity, because it is held by
    // remember.
    var code by remember { mutableStateOf("") }

    // Get local context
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
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Card title
            Text(
                text = "Welcome to Noro Bank!",
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )

            // Card description
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "You will receive a 8 digit code. Please enter it below to continue",
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = font
            )

            // CustomTextField
            Spacer(modifier = Modifier.height(16.dp))
            CustomTextField(
                value = code,
                onValueChange = { code = it },
                placeholder = "Email code"
            )

            // Continue button
            Spacer(modifier = Modifier.height(16.dp))
            Button(
                onClick = {onContinueClick(context,code) },
                modifier = Modifier.fillMaxWidth(0.8f),
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
            ) {
                Text(
                    text = "Continue",
                    color = Color(0xFF748CAB),
                    fontSize = 16.sp,
                    fontFamily = font
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Restarts the flow on demand through the same startFresh that the error path uses for
            // aprc 403766.
            Button(
                onClick = {startFresh(context) },
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF748CAB))
            ) {
                Text(
                    text = "Restart Process",
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontFamily = font
                )
            }
        }
    }
}

@Composable
private fun CustomTextField(value: String, onValueChange: (String) -> Unit, placeholder:String) {
    // NumberPassword opens a numeric keypad and masks each digit as it is typed.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .background(Color(0xBF000000), shape = RoundedCornerShape(30.dp))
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
        decorationBox = { innerTextField ->
            if (value.isEmpty()) {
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
 * Each field is built once when the object loads. Both are row-scoped button labels, and their
 * RowScope receiver is ignored.
 */
object ComposableSingletonsActivation2EmailActivityKt {
    @JvmField
    var lambda_1: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-86691764, false, @Composable { _: RowScope ->
        Text("Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    /**
     * This label is black at 14sp, unlike the 18sp tinted Continue label in lambda_1.
     */
    @JvmField
    var lambda_2: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1360450101, false, @Composable { _: RowScope ->
        Text("Cancel", color = Color.Black, fontSize = 14.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    /**
     * The getters return the current field values, so a reassigned var is visible to every later
     * caller.
     */
    internal fun getLambda_1(): @Composable (RowScope.() -> Unit) = lambda_1

    internal fun getLambda_2(): @Composable (RowScope.() -> Unit) = lambda_2
}

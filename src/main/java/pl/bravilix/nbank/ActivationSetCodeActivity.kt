/*
 * Lets the user choose a new App PIN on an on-screen keypad and completes activation by sending it
 * with device details, then stores the returned app token. AppCard builds the PIN from keypad taps
 * in remembered state, capped at 8 digits, and Continue passes it to onContinueClick.
 * onContinueClick opens DevDisplay for devpin. Otherwise it first waits for the Firebase messaging
 * token and, only on success, posts UTkn, the PIN, Build.MODEL, that token and the device id as
 * JSON. A 200 response code saves apptoken to private shared preferences and opens
 * ActivatedActivity. Otherwise aprc 403766 calls startFresh and the server message is shown.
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
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.firebase.messaging.FirebaseMessaging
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.painterResource

class ActivationSetCodeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Protects the PIN screen from screenshots and recording unless testacc is true.
        if (!testacc) window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // setStatusBarColor is called inside the content lambda, so each root recomposition
        // repeats it.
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
     * Sets a card-coloured status bar. API 30 and later clear the light-status-bar bit under its
     * mask; older versions have systemUiVisibility replaced with LAYOUT_FULLSCREEN alone.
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
 * Returns Build.MODEL, which is sent as dvmd in the activation body.
 */
fun buildmodel(): String {
    return Build.MODEL
}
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

/**
 * Works with the PIN as typed and enforces no minimum length. Any entry from 0 to 8 digits goes
 * either to the devpin check or to the server.
 */
private fun onContinueClick(context: Context, code: String) {

    // Developer code opens the developer display instead of activating
    if (code == devpin) {
        val intent = Intent(context, DevDisplay::class.java)
        context.startActivity(intent)

    } else {
        // Closed in invokeOnCompletion after the post coroutine ends.
        val http = HttpClient()
        val mapper = jacksonObjectMapper()
        var fcmToken = ""
        // The FCM token arrives asynchronously, and the request is built and sent only inside this
        // listener. If the token task fails, nothing is sent and no message is shown.
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (it.isSuccessful) {
                fcmToken = it.result
                // Built with string templates, so each value is inserted as its text. A null UTkn
                // appears as "null", and the PIN stays a quoted string with its leading zeros
                // intact.
                val body = """
                {"actoken":"$UTkn", "newappcode":"$code", "dvmd": "${buildmodel()}", "fcm": "$fcmToken", "devid": "${DeviceIdProvider.getAndroidId(context)}"}
            """.trimIndent()
                // GlobalScope keeps the post running after the screen is left. The main dispatcher
                // runs the preference write, startActivity and Toast on the UI thread, with
                // requestFailed(context) merged into the context.
                GlobalScope.launch(Dispatchers.Main + requestFailed(context)) {
                    val response: HttpResponse =
                        http.post("https://api.app-backend.example/nbank/mobileapi/v1/activate/s3") {
                            contentType(ContentType.Application.Json)
                            setBody(body)
                            headers {
                                append("X-NBICC", htpiccode())
                            }
                        }
                    val jsonResponse: String = response.body() //to jest odpowiedÅº APIsa
                    // The TypeReference keeps the map's generic type. JSON integers become Int, so
                    // only a numeric 200 matches.
                    val json = mapper.readValue(jsonResponse, object : TypeReference<Map<String, Any?>>() {})
                    val responseCode = json["EmersollyResponseCode"]
                    val msg = json["Message"]
                    val aprc = json["aprc"]
                    // Any other value, or an absent field, goes to the error branch.
                    if (responseCode == 200) {
                        val prefs =
                            context.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
                        val editor = prefs.edit()
                        // toString() stores the text "null" if apptoken is absent, so the key is
                        // always written on success.
                        editor.putString("uToken", json["apptoken"].toString())
                        // commit writes synchronously on the main thread and returns before
                        // ActivatedActivity is started.
                        editor.commit()
                        val intent = Intent(context, ActivatedActivity::class.java)
                        context.startActivity(intent)
                    }  else {
                        // An aprc of 403766 restarts through startFresh. The Toast is shown in
                        // both cases.
                        if (aprc == 403766) {
                            startFresh(context)
                        }
                        Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show()
                    }
                }.invokeOnCompletion { http.close() }
            }
        }
    }
}

@Composable
private fun AppCard() {
    // Twelve grid cells, three per row: 1 to 9, then a blank disabled cell (10), 0 (11) and clear
    // (12).
    val numbers = (1..12).toList()
    // The PIN lives only in remember and resets if the activity is recreated.
    var pin by remember { mutableStateOf("") }
    val context = LocalContext.current

    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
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
            Text(
                text = "Please enter your new App PIN below.",
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Looked up during composition and captured by each key's click lambda for a 50 ms tap
            // vibration.
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            PINTextField(pin,{pin = it },"App PIN" )
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(numbers) {
                    // Cells 1 to 9 map straight to their own digit.
                    if (it <= 9){
                        // At 8 digits further taps add nothing but still vibrate. For example, a
                        // PIN of 12345678 stays unchanged when 9 is pressed.
                        Button(
                            onClick = {
                                if (pin.length < 8){
                                    pin += it.toString()
                                }
                                vibrator.vibrate(
                                    VibrationEffect.createOneShot(
                                        50,
                                        VibrationEffect.DEFAULT_AMPLITUDE
                                    )
                                )
                            },
                            modifier = Modifier
                                .padding(4.dp)
                                .size(56.dp),
                            shape = RoundedCornerShape(120.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xBF000000),
                                disabledContainerColor = Color(0x00000000),
                                disabledContentColor = Color(0xFF748CAB)
                            )
                        ) {
                            Text(text = it.toString(), color = Color(0xFF748CAB), fontSize = 24.sp, fontFamily = font)
                        }
                    }
                    // Empty, disabled placeholder key
                    else if (it == 10){
                        Button(
                            onClick = {},
                            modifier = Modifier
                                .padding(4.dp)
                                .size(56.dp),
                            enabled = false,
                            shape = RoundedCornerShape(120.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xBF000000),
                                disabledContainerColor = Color(0x00000000),
                                disabledContentColor = Color(0xFF748CAB)
                            )
                        ) {
                        }
                    }
                    else {
                        // Only cells 11 and 12 reach this branch, so the empty label never
                        // appears.
                        val label = when {
                            it == 11 -> "0"
                            it == 12 -> "X"
                            else -> ""
                        }
                        // X clears the whole PIN rather than deleting one digit. 0 follows the
                        // same 8-digit cap as the other keys, and both vibrate.
                        Button(
                            onClick = {
                                if (label == "X"){pin = ""}
                                if (label == "0" && pin.length < 8){
                                    pin += "0"
                                }
                                vibrator.vibrate(
                                    VibrationEffect.createOneShot(
                                        50,
                                        VibrationEffect.DEFAULT_AMPLITUDE
                                    )
                                )},
                            modifier = Modifier
                                .padding(4.dp)
                                .size(56.dp),
                            shape = RoundedCornerShape(120.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xBF000000)
                            )
                        ) {
                            Text(text = label, color = Color(0xFF748CAB), fontSize = 24.sp, fontFamily = font)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Sends pin as it stands at press time.
            Button(
                onClick = {onContinueClick(context, pin)},
                modifier = Modifier.fillMaxWidth(0.8f),
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xBF000000)
                )
            ) {
                Text(text = "Continue", color = Color(0xFFFFFFFF), fontSize = 24.sp, fontFamily = font)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Restarts activation through startFresh without sending the PIN.
            Button(
                onClick = { startFresh(context) },
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF748CAB)
                )
            ) {
                Text(text = "Reset Activation", color = Color(0xFF000000), fontSize = 24.sp, fontFamily = font)
            }
        }
    }
}

/**
 * The fingerprint drawable at 256 dp with no content description, usable as RowScope button
 * content.
 */
val activationSetCodeFingerprintImage:  @Composable RowScope.() -> Unit = { Image(painter = painterResource(id = R.drawable.fingerprint), contentDescription = null, modifier = Modifier.size(256.dp)) }

/**
 * A prebuilt RowScope Continue label in the card colour.
 */
val activationSetCodeContinueLabel:  @Composable RowScope.() -> Unit = { Text(text = "Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font) }

/**
 * The matching RowScope Cancel label, in black at a smaller size.
 */
val activationSetCodeCancelLabel:  @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Color.Black, fontSize = 14.sp, fontFamily = font) }

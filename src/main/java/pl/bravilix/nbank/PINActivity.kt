/*
 * Runs the PIN unlock screen: the user enters the PIN on an on-screen keypad or unlocks a stored
 * PIN with a biometric prompt. Either way, the PIN goes in a JSON POST to the unlock endpoint,
 * with the stored uToken as Authorization. A 200 response code opens DashMainActivity, or
 * NBPNARequestActivity when the activity was started with an "nbatoken" extra.
 * PINActivity.onCreate must fill the top-level bioHelper, bioprefs and nbaToken before PINCard
 * composes, because PINCard may call onFingerprintClick on its first composition. The top-level
 * loadDialog state links the two request paths to the dialog shown by PINCard.
 */
package pl.bravilix.nbank

import android.os.Bundle
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Must be assigned before onFingerprintClick runs, or reading it throws
 * UninitializedPropertyAccessException.
 */
private lateinit var bioHelper: BiometricHelper
/**
 * Assigned in PINActivity.onCreate. onFingerprintClick reads "encIV" and "encData" from it and
 * clears it completely when no decryption cipher can be initialized.
 */
private lateinit var bioprefs: SharedPreferences
/**
 * Top-level, so it outlives the activity instance, but onCreate overwrites it each time, with null
 * when the extra is absent. Both request paths read it only after a 200 response.
 */
private var nbaToken: String? = null

class PINActivity : FragmentActivity() {
    /**
     * The two assignments must come before showScreen. The first composition can open the
     * biometric prompt, and onFingerprintClick reads bioHelper and bioprefs right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bioHelper = BiometricHelper(this)
        bioprefs = getSharedPreferences("pl.bravilix.nbank.biologindata", Context.MODE_PRIVATE)
        // Set when started from an NBPNA push: after the PIN the request opens instead of the dashboard.
        nbaToken = intent.getStringExtra("nbatoken")
        showScreen { PINScreen() }
    }
}

/**
 * Fills the screen with a horizontal dark gradient and centres the PIN card on it.
 */
@Composable
fun PINScreen() {
    val gradientBrush = Brush.horizontalGradient(colors = listOf(Color(0xFF394555), Color(0xFF181F28)))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradientBrush),
        contentAlignment = Alignment.Center
    ) {
        PINCard()
    }
}
/**
 * Top-level Compose state, so a change made from onContinueClick or onFingerprintClick recomposes PINCard
 * and shows or hides the loading dialog.
 */
private var loadDialog = mutableStateOf(false) // Initialize with false

/**
 * Sends the typed PIN to the unlock endpoint and routes by the response; the code runs on the main
 * thread inside a GlobalScope coroutine.
 */
private fun onContinueClick (context: Context, pin: String){
    // When this condition holds, no request is sent and the loading dialog is not shown.
    if (pin == devpin && testacc) { // Shortcut for debugging purposes
        val intent = Intent(context, DevDisplay::class.java)
        context.startActivity(intent)

    }else {
        // Set before any network work. It is cleared after a response is parsed, or by the block
        // handed to requestFailed.
        loadDialog.value = true
        val sharedPreferences =
            context.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
        // "nil" is the default that marks a missing token and is compared literally on the next
        // line.
        val accesskey = sharedPreferences.getString("uToken", "nil")
        if (accesskey == "nil") {
            startFresh(context)
        }
        // A new client for each attempt; invokeOnCompletion closes it whether the coroutine
        // finishes normally or with an exception.
        val client = HttpClient()
        val mapper = jacksonObjectMapper()
        // For example, PIN "1234" becomes the body {"pin":"1234"}.
        val payload = mapper.writeValueAsString(mapOf("pin" to pin))

        // Dispatchers.Main keeps the Toast, startActivity and state writes below on the UI thread,
        // while execute() suspends instead of blocking it.
        GlobalScope.launch(Dispatchers.Main + requestFailed(context) { loadDialog.value = false }) {
            val response = client.prepareRequest {
                url("https://api.mobilebank.example/nbank/mobileapi/v1/session/unlock")
                contentType(ContentType.Application.Json)
                setBody(payload)
                headers {
                    append("X-NBICC", htpiccode())
                    append("Authorization", accesskey.toString())
                }
                method = HttpMethod.Post
            }.execute()
            // Convert the HttpResponse to a String
            val responseBody: String = response.body()

            // Deserialize the JSON response
            val jsonResponse: Map<String, Any> = mapper.readValue(responseBody)
            // Both values are untyped Any? taken from the parsed map and are null when the key is
            // missing.
            val respmsg = jsonResponse["Message"]
            val respcode = jsonResponse["EmersollyResponseCode"]
            loadDialog.value = false
            // Jackson turns a small JSON integer into an Int, so 200 matches, but a string "200"
            // would not.
            if (respcode == 200) {
                if (nbaToken != null) {
                    val intent = Intent(context, NBPNARequestActivity::class.java)
                    intent.putExtra("token", nbaToken)
                    context.startActivity(intent)
                } else {
                    val intent = Intent(context, DashMainActivity::class.java)
                    context.startActivity(intent)
                }
            } else {
                // For these two codes the stored uToken is removed before startFresh, so a later
                // attempt reads "nil" at the token check.
                if (jsonResponse["aprc"] == 403766 || jsonResponse["aprc"] == 401766) {
                    sharedPreferences.edit().remove("uToken").commit()
                    startFresh(context)
                } else if (jsonResponse["aprc"] == 403454) {
                    startFresh(context)
                } else
                    Toast.makeText(context, respmsg.toString(), Toast.LENGTH_LONG).show()
            }
        }.invokeOnCompletion { client.close() }
    }
}
/**
 * The context must be a FragmentActivity, or the cast below throws. Flow: rebuild the IV, get a
 * decryption cipher, show the prompt, and on success decrypt the stored PIN and send the same
 * unlock request as onContinueClick.
 */
fun onFingerprintClick (context: Context){
    val fragmentActivity = context as FragmentActivity

    // Retrieve the IV first
    val encodedIV = bioprefs.getString("encIV", "d") as String
    if (encodedIV == "d") {
        Toast.makeText(context, "Cannot perform the login.", Toast.LENGTH_LONG).show()
        return
    }

    // Process the IV and initialize the cipher
    val decodedIV = encodedIV
        .removeSurrounding("[", "]")
        .split(", ")
        .map { it.toByte() }
        .toByteArray()
    // The IV is stored as a list string; for example "[12, -3, 7]" loses its brackets, splits on
    // ", " and becomes the bytes 12, -3 and 7.
    val initializedCipher = bioHelper.getInitializedCipherForDecryption(decodedIV, fingerKeyAlias)

    if (initializedCipher == null) {
        // The key can no longer be used, so the stored biometric data is reset
        Toast.makeText(context, "Your fingerprint has changed.\nPlease re-enroll your biometric data.", Toast.LENGTH_LONG).show()
        // Clears every biometric entry. Setting uAFin to false also stops PINCard from opening the
        // prompt on its own next time.
        bioprefs.edit().clear().commit()
        var sharedPreferences =
            context.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
        sharedPreferences.edit().putBoolean("uFin", false).commit()
        sharedPreferences.edit().putBoolean("uAFin", false).commit()
        return
    }

    // Define the authentication success callback
    val onAuthenticationSuccess: (BiometricPrompt.AuthenticationResult) -> Unit = onAuthenticationSuccess@{ result ->
        val encodedencData = bioprefs.getString("encData", "d") as String
        // Same "d" marker as the IV check; the prompt has already succeeded by this point, but no
        // request is sent.
        if (encodedencData == "d") {
            Toast.makeText(fragmentActivity, "Cannot perform the login.", Toast.LENGTH_LONG).show()
            return@onAuthenticationSuccess
        }
        val encData =
            encodedencData.removeSurrounding("[", "]")
                .split(", ")
                .map { it.toByte() }
                .toByteArray()
        // Decrypts with the cipher carried by the result's crypto object. If there is none,
        // decData is null and pin stays empty.
        val decData = result.cryptoObject?.cipher?.doFinal(encData)
        var pin: String = ""
        // Each byte becomes the char with that code, so the bytes 49, 50, 51, 52 give "1234".
        decData?.forEach { byte ->
            pin += byte.toInt().toChar()
        }
        // From here the request, the headers and the handling of a 200 response match
        // onContinueClick.
        loadDialog.value = true
        val sharedPreferences =
            context.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
        val accesskey = sharedPreferences.getString("uToken", "nil")
        if (accesskey == "nil") {
           startFresh(context)
        }
        val client = HttpClient()
        val mapper = jacksonObjectMapper()
        val payload = mapper.writeValueAsString(mapOf("pin" to pin))

        GlobalScope.launch(Dispatchers.Main + requestFailed(context) { loadDialog.value = false }) {
            val response = client.prepareRequest {
                url("https://api.mobilebank.example/nbank/mobileapi/v1/session/unlock")
                contentType(ContentType.Application.Json)
                setBody(payload)
                headers {
                    append("X-NBICC", htpiccode())
                    append("Authorization", accesskey.toString())
                }
                method = HttpMethod.Post
            }.execute()
            // Convert the HttpResponse to a String
            val responseBody: String = response.body()

            // Deserialize the JSON response
            val jsonResponse: Map<String, Any> = mapper.readValue(responseBody)
            val respmsg = jsonResponse["Message"]
            val respcode = jsonResponse["EmersollyResponseCode"]
            loadDialog.value = false
            if (respcode == 200) {
                if (nbaToken != null) {
                    val intent = Intent(context, NBPNARequestActivity::class.java)
                    intent.putExtra("token", nbaToken)
                    context.startActivity(intent)
                } else {
                    val intent = Intent(context, DashMainActivity::class.java)
                    context.startActivity(intent)
                }
            } else {
                // Same two codes as in onContinueClick: the token is removed before startFresh.
                if (jsonResponse["aprc"] == 403766 || jsonResponse["aprc"] == 401766) {
                    sharedPreferences.edit().remove("uToken").commit()
                    startFresh(context)
                }
                // Unlike onContinueClick, every non-200 response shows the message toast here,
                // including after startFresh, and 403454 gets no separate branch.
                Toast.makeText(context, respmsg.toString(), Toast.LENGTH_LONG).show()
            }
        }.invokeOnCompletion { client.close() }
    }

    // Maps BiometricPrompt error codes to toasts; any code not listed shows its number.
    val onAuthenticationError: (Int) -> Unit = { errorCode ->
        when (errorCode) {
            BiometricPrompt.ERROR_LOCKOUT ->
                Toast.makeText(
                    fragmentActivity,
                    "Fingerprint authorization timeout. You need to wait for 30 seconds.",
                    Toast.LENGTH_LONG
                ).show()

            // Both the negative button and a user cancel show the same message.
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> Toast.makeText(fragmentActivity, "Operation cancelled.", Toast.LENGTH_LONG).show()
            BiometricPrompt.ERROR_USER_CANCELED -> Toast.makeText(fragmentActivity, "Operation cancelled.", Toast.LENGTH_LONG).show()
            else -> Toast.makeText(
                fragmentActivity,
                "Unknown error code: Code $errorCode",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // Passes the cipher prepared above; the success callback later decrypts with
    // result.cryptoObject's cipher.
    showBiometricPrompt(
        fragmentActivity,
        onAuthenticationSuccess,
        onAuthenticationError,
        listOf(bioHelper, fingerKeyAlias),
        initializedCipher
    )
}
/**
 * Builds the card with the title, the masked PIN field, a 3-column keypad and the Continue button.
 * It also shows the loading dialog and may open the biometric prompt automatically.
 */
@Composable
fun PINCard() {
    // Remembered across recompositions; the keypad, the field and Continue all read and write this
    // one value.
    val currentInput = remember { mutableStateOf("")} // Manage input state here
    val context = LocalContext.current
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    // Ensures the biometric prompt is opened automatically only once
    var autoFingerShown= remember { mutableStateOf(0) }
    // Twelve ids give four rows of three: 1 to 9, then 10 for fingerprint, 11 for "0" and 12 for
    // "X".
    val items = (1..12).toList() // Your list of items

    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .padding(16.dp), // To ensure it's well within the screen
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally // Center-aligns content within the Card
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
                text = "To proceed, enter your app PIN.",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(16.dp))
            // onValueChange drops any value longer than 8 characters; the keypad enforces the same
            // limit separately.
            PINTextField(
                value = currentInput.value,
                onValueChange = {
                    if (it.length <= 8 ) currentInput.value = it // Store the input to pass to the click listener later
                },
                placeholder = "App PIN",
            )

            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items(items.size) { index ->
                    // Dynamically set text based on the button index
                    val id = items[index]
                    // Ids 10 and 12 trigger actions instead of adding digits; id 11 adds "0", so
                    // the zero key sits in the middle of the last row.
                    val text = when (id) {
                        in 1..9 -> "$id"
                        10 -> null // The fingerprint button shows an image instead of text
                        11 -> "0"
                        12 -> "X" // Clears the entered PIN
                        else -> ""
                    }
                    // When fing is false, the fingerprint key is disabled and drawn in the card
                    // colour with a transparent image, so it is invisible but still fills its grid
                    // cell.
                    val shouldHide = id == 10 && !fing
                    val buttonColor = if (shouldHide) Color(0xFF748CAB) else Color(0xBF000000)

                    Button(
                        onClick = {
                            // Handle PIN button click by updating the input state
                            if (id in 1..9 || id == 11) {
                                // Key presses stop adding digits once 8 are entered, matching the
                                // field's cap.
                                if (currentInput.value.length < 8) {
                                    // text is never null for ids 1 to 9 or 11, so the elvis
                                    // fallback does not apply here.
                                    currentInput.value += text ?: "" // Append value to the input
                                }
                            } else if (id == 12 ) {
                                currentInput.value = ""
                            } else if (id == 10 && fing) {
                                // Checks fing again, though the disabled button already blocks
                                // clicks when fing is false.
                                onFingerprintClick(context)
                            }
                            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                        },
                        modifier = Modifier
                            .padding(4.dp)
                            .size(56.dp),
                        enabled = !shouldHide,
                        shape = RoundedCornerShape(120.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = buttonColor,
                            disabledContainerColor = Color(0x00000000),
                            disabledContentColor = Color(0xFF748CAB)
                        ),
                    ) {
                        // Alpha 0 hides the image without removing it, so the grid layout stays
                        // the same.
                        if (id == 10) {
                            Image(
                                painter = painterResource(id = R.drawable.fingerprint),
                                contentDescription = null,
                                modifier = Modifier.size(256.dp),
                                alpha = if (fing) 1f else 0f
                            )
                        } else {
                            Text(
                                text = text ?: "",
                                color = Color(0xFF748CAB),
                                fontSize = 32.sp,
                                fontFamily = font
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Sends whatever has been typed, including an empty string; the only limit is the
            // 8-character cap.
            Button(
                onClick = {
                    // Trigger button click and pass the input state to a click listener
                    onContinueClick(context, currentInput.value)
                },
                modifier = Modifier.fillMaxWidth(0.9f),
                shape = RoundedCornerShape(120.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
            ) {
                Text(text = "Continue", fontFamily = font)
            }
        }
    }
    // Shown while the shared flag is true; the dismiss callback clears the flag.
    if (loadDialog.value) {
        loadingDialog(
            true,
            "Logging in...",
            {loadDialog.value = false}
        )
    }
    // This check runs during composition. Setting the flag to 1 before calling onFingerprintClick keeps
    // later recompositions from opening the prompt again.
    if (context.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
            .getBoolean("uAFin", false) && autoFingerShown.value == 0
        ) {
        autoFingerShown.value = 1
        onFingerprintClick(context)
    }
}

/**
 * A single-line field that masks input with bullets and draws a pill-shaped dark background.
 */
@Composable
fun PINTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean = false,
    ) {
    // With enabled = false the field never takes focus, so the system keyboard does not open and
    // digits come only from the on-screen keypad. A screen without a keypad enables it.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .background(color = Color(0xBF000000), shape = RoundedCornerShape(40.dp))
            .padding(12.dp),
        enabled = enabled,
        textStyle = TextStyle(
            color = Color(0xFF748CAB),
            fontSize = 18.sp,
            fontFamily = font,
            textAlign = TextAlign.Center
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation('•'),
        decorationBox = { innerTextField ->
            if (value.isEmpty()) {
                // The placeholder is drawn only while the value is empty; innerTextField is still
                // drawn after it, so the cursor and text area keep their place.
                Text(
                    text = placeholder,
                    color = Color(0x80748CAB),
                    fontSize = 18.sp,
                    fontFamily = font
                )
            }
            innerTextField()
        }
    )
}

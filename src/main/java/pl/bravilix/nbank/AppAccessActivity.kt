/*
 * Lets a signed-in user change the app PIN and turn fingerprint login and its automatic prompt on
 * or off. Dialog visibility and loading flags live in top-level mutable states, so AppCard
 * recomposes as the network helpers and button handlers flip them. Changing the PIN takes two
 * requests in order: verifyOldPin posts the old PIN and, on success, swaps the old-PIN dialog for
 * the new-PIN one, whose confirm calls submitNewPin. Enabling fingerprint login posts the PIN,
 * receives finpin and stores it encrypted under a fingerprint-bound AndroidKeyStore key.
 * AppAccessActivity.onCreate must run first, because activateFinger uses bioHelper and bioprefs,
 * which only it sets.
 */
package pl.bravilix.nbank

import android.os.Bundle
import android.content.Context
import android.content.SharedPreferences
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import javax.crypto.Cipher
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope

/**
 * Set in AppAccessActivity.onCreate; reading it before any instance has been created throws
 * UninitializedPropertyAccessException.
 */
private lateinit var bioHelper: BiometricHelper

/**
 * A private preferences file that holds the encrypted finger PIN and its IV, separate from the
 * userdata file that keeps the uFin and uAFin flags.
 */
private lateinit var bioprefs: SharedPreferences

/**
 * True shows the PIN dialog that starts fingerprint setup; cleared by that dialog's dismiss and by
 * a successful answer from the finger endpoint.
 */
private var fingAc = mutableStateOf(false)
/**
 * Drives the loading dialog during fingerprint setup; cleared by a successful prompt, by the step
 * handed to requestFailed, or by dismissing the dialog.
 */
val loadingFingAc = mutableStateOf(false)
private val fingerStatusLabel = mutableStateOf("")
private val autoFingerStatusLabel = mutableStateOf("")
/**
 * Visibility of the new-PIN dialog, which is opened only after verifyOldPin succeeds.
 */
private var showNewPinDialog = mutableStateOf(false)
/**
 * Visibility of the old-PIN dialog, the first step of a PIN change.
 */
private var showOldPinDialog = mutableStateOf(false)
/**
 * True while a PIN request is running; reset on every answer and by the step handed to
 * requestFailed.
 */
private val pinChangeLoading = mutableStateOf(false)

class AppAccessActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both are assigned before showScreen, so the handlers in AppCard find them set; each new
        // instance replaces the previous values.
        bioHelper = BiometricHelper(this)
        bioprefs = getSharedPreferences("pl.bravilix.nbank.biologindata", Context.MODE_PRIVATE)
        showScreen { NoroBankScreen() }
    }
}

@Composable
private fun NoroBankScreen() {
    val brushGradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFF394555), Color(0xFF181F28))
    )
    Box(
        modifier = androidx.compose.ui.Modifier.fillMaxSize()
            .background(brushGradient)
            .padding(16.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        AppCard()
    }
}

/**
 * Derives the two button labels from fing and aufing; AppCard calls it on each composition and the
 * handlers call it after each change, so the labels follow the flags.
 */
fun refreshFingerLabels() {
    fingerStatusLabel.value = if (fing) "ON" else "OFF"
    autoFingerStatusLabel.value = if (!aufing) "OFF" else "ON"
}

private fun activateFinger(ctx: Context, pin: String) {
    // The context must be a FragmentActivity, as the biometric prompt needs one; any other context
    // throws ClassCastException here.
    val activity = ctx as FragmentActivity
    loadingFingAc.value = true
    val udata = ctx.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)

    // One client per request, closed by invokeOnCompletion once the coroutine ends, whether it
    // returned, failed or was cancelled.
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    // The body is a JSON object with one field; for example, pin 1234 gives {"pin":"1234"}.
    val data = mapper.writeValueAsString(mapOf("pin" to pin))
    // Runs on the main thread, so the states and toasts below can be touched directly; the
    // requestFailed element is built with the step that clears loadingFingAc.
    kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main + requestFailed(ctx) { loadingFingAc.value = false }) {
        val statement = HttpStatement(
            HttpRequestBuilder().apply {
                url("https://api.bank.example/nbank/mobileapi/v1/login/finger")
                contentType(ContentType.Application.Json)
                setBody(data)
                headers {
                    append("X-NBICC", htpiccode())
                    append("Authorization", "$UTkn")
                }
                method = HttpMethod.Post
            }, client
        )

        val response = statement.execute()
        val body = response.call.body<String>()

        val jsonResponse = mapper.readValue<Map<String, Any>>(body)
        val msg = jsonResponse["Message"]
        // Success is judged by EmersollyResponseCode in the body, not by the HTTP status; Jackson
        // reads small JSON integers as Int, so a 200 in the body matches.
        if (jsonResponse["EmersollyResponseCode"] == 200) {
            fingAc.value = false
            // A missing or non-string finpin throws ClassCastException inside the coroutine.
            val finPin: String = jsonResponse["finpin"] as String
            val cipher = bioHelper.cipher
            // Initialising for encryption draws a fresh random IV, which is read right away
            // because decrypting the stored PIN later needs the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, bioHelper.getOrCreateSecretKey(fingerKeyAlias))
            val iv: ByteArray = cipher.iv
            // The key requires user authentication, so the cipher can run doFinal only after the
            // fingerprint succeeds; the success callback uses the cipher handed back in the
            // result.
            showBiometricPrompt(
                activity,
                { result ->
                    val encData: ByteArray? =
                        result.cryptoObject?.cipher?.doFinal(finPin.toByteArray(Charsets.UTF_8))
                    // Both arrays are stored as Arrays.toString text, so bytes 1, -2, 3 become
                    // "[1, -2, 3]" and a null result becomes "null"; commit writes synchronously,
                    // before the flag below.
                    bioprefs.edit().putString("encData", java.util.Arrays.toString(encData))
                        .putString("encIV", java.util.Arrays.toString(iv)).commit()
                    udata.edit().putBoolean("uFin", true).commit()
                    Toast.makeText(activity, "Fingerprint login enabled!", Toast.LENGTH_SHORT)
                        .show()
                    fing = true
                    loadingFingAc.value = false
                    refreshFingerLabels()
                },
                { errorCode ->
                    Toast.makeText(activity, "Fingerprint error: $errorCode", Toast.LENGTH_SHORT).show()
                },
                listOf(bioHelper, fingerKeyAlias),
                cipher
            )
        } else {
            // Listed aprc values restart the app through startFresh, two of them after a Session
            // expired toast; any other refusal shows the server's Message text.
            if (jsonResponse["aprc"] == 403766 || jsonResponse["aprc"] == 401766) {
                startFresh(ctx)
            } else if (jsonResponse["aprc"] == 401403 || jsonResponse["aprc"] == 403403) {
                Toast.makeText(ctx, "Session expired.", Toast.LENGTH_SHORT).show()
                startFresh(ctx)
            } else if (jsonResponse["aprc"] == 403454) {
                startFresh(ctx)
            } else {
                Toast.makeText(
                    ctx, "$msg", Toast.LENGTH_LONG
                ).show()
            }
        }
    }.invokeOnCompletion { client.close() }
}

/**
 * First step of a PIN change: posts the entered PIN to the PIN endpoint and, on success, replaces
 * the old-PIN dialog with the new-PIN one.
 */
private fun verifyOldPin(ctx: Context, pin: String) {
    val udata = ctx.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    pinChangeLoading.value = true
    val data = mapper.writeValueAsString(mapOf("pin" to pin))
    kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main + requestFailed(ctx) { pinChangeLoading.value = false }) {
        val statement = HttpStatement(
            HttpRequestBuilder().apply {
                url("https://api.bank.example/nbank/mobileapi/v1/login/pin")
                contentType(ContentType.Application.Json)
                setBody(data)
                headers {
                    append("X-NBICC", htpiccode())
                    append("Authorization", "$UTkn")
                }
                method = HttpMethod.Post
            }, client
        )
        val response = statement.execute()
        val body = response.call.body<String>()
        val jsonResponse = mapper.readValue<Map<String, Any>>(body)
        val msg = jsonResponse["Message"]
        // Cleared before branching, so both outcomes end the loading state.
        pinChangeLoading.value = false
        if (jsonResponse["EmersollyResponseCode"] == 200) {
            showNewPinDialog.value = true
            showOldPinDialog.value = false
        } else {
            // This one code calls startFresh and still shows the message; other failures leave the
            // old-PIN dialog open for another try.
            if(jsonResponse["aprc"]==403766) {
                startFresh(ctx)
            }
            Toast.makeText(
                ctx, "$msg", Toast.LENGTH_LONG
            ).show()
        }
    }.invokeOnCompletion { client.close() }

}

/**
 * Second step: sends the new PIN under npin with PUT to the same path used for verification; on
 * success it closes both dialogs and restarts through startFresh.
 */
private fun submitNewPin(ctx: Context, pin: String) {
    val client = HttpClient()
    pinChangeLoading.value = true
    val mapper = jacksonObjectMapper()
    val data = mapper.writeValueAsString(mapOf("npin" to pin))
    kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main + requestFailed(ctx) { pinChangeLoading.value = false }) {
        val statement = HttpStatement(
            HttpRequestBuilder().apply {
                url("https://api.bank.example/nbank/mobileapi/v1/login/pin")
                contentType(ContentType.Application.Json)
                setBody(data)
                headers {
                    append("X-NBICC", htpiccode())
                    append("Authorization", "$UTkn")
                }
                method = HttpMethod.Put
            }, client
        )

        val response = statement.execute()
        val body = response.call.body<String>()
        val jsonResponse = mapper.readValue<Map<String, Any>>(body)
        val msg = jsonResponse["Message"]
        pinChangeLoading.value = false
        if (jsonResponse["EmersollyResponseCode"] == 200) {
            Toast.makeText(
                ctx,
                "Your PIN has been set up!",
                Toast.LENGTH_LONG
            ).show()
            showNewPinDialog.value = false
            showOldPinDialog.value = false
            startFresh(ctx)
        } else {
            // Code 403513 closes both dialogs, so the change must begin again from the old PIN;
            // other failures keep the new-PIN dialog open.
            if(jsonResponse["aprc"]==403513) {
                showNewPinDialog.value = false
                showOldPinDialog.value = false
            }
            if(jsonResponse["aprc"]==403766) {
                startFresh(ctx)
            }
            Toast.makeText(
                ctx,
                "$msg",
                Toast.LENGTH_LONG
            ).show()
        }
    }.invokeOnCompletion { client.close() }

}

/**
 * Builds the settings card and, below it, whichever dialogs the shared states ask for; several can
 * be composed at once, such as the loading dialog over the finger PIN dialog while the request
 * runs.
 */
@Composable
private fun AppCard() {
    nem
    surnam
    val ctx = LocalContext.current
    val oldPinDialog = showOldPinDialog
    val fingActiv = fingAc
    val fingerPrintLoading = loadingFingAc
    // Remembered only within this composition, unlike the shared flags above, so the disable
    // confirmation is lost if the activity is recreated.
    val showingConfirm = remember { mutableStateOf(false) }
    // Read by delegation, so the button texts recompose when refreshFingerLabels writes new
    // values.
    val fingerLabel by fingerStatusLabel
    val autofingerLabel by autoFingerStatusLabel
    refreshFingerLabels()

    Column(
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
    ) {
        Column(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(1f).fillMaxHeight(1f)
                .clip(RoundedCornerShape(24.dp)).background(
                    Color(0xFF748CAB)
                ).padding(16.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {
            Text(
                "Login and authorisation",
                color = androidx.compose.ui.graphics.Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )
            Spacer(modifier = androidx.compose.ui.Modifier.height(16.dp))

            RoundedDivider()

            Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

            Button(
                modifier = androidx.compose.ui.Modifier.padding(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000)),
                onClick = {
                    oldPinDialog.value = true
                },
            ) {
                Text(
                    "Change app PIN",
                    color = Color(0xFF748CAB),
                    fontFamily = font
                )
            }
            Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
            RoundedDivider()

            Spacer(modifier = androidx.compose.ui.Modifier.height(16.dp))

            Text(
                "Login",
                color = androidx.compose.ui.graphics.Color.Black,
                fontSize = 16.sp,
                fontFamily = font
            )

            RoundedDivider(thickness = 2.dp)

            Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
            // With fingerprint login on, the tap asks to confirm disabling it; with it off, the
            // tap opens the PIN dialog that leads to activateFinger.
            Button(
                modifier = androidx.compose.ui.Modifier.padding(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000)),
                onClick = {
                    if (fing) showingConfirm.value = true else fingActiv.value = true
                },
            ) {
                Text(
                    "Fingerprint login ($fingerLabel)",
                    color = Color(0xFF748CAB),
                    fontFamily = font
                )
            }

            // Enabled only while fingerprint login is on; the negated flag is committed first and
            // then mirrored in aufing, so OFF becomes uAFin true and the label ON.
            Button(
                modifier = androidx.compose.ui.Modifier.padding(4.dp),
                enabled = fing,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000)),
                onClick = {
                    val sharedPreferences =
                        ctx.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
                    sharedPreferences.edit().putBoolean("uAFin", !aufing).commit()
                    aufing = !aufing
                    refreshFingerLabels()
                },
            ) {
                Text(
                    "Automatic fingerprint prompt ($autofingerLabel)",
                    color = Color(0xFF748CAB),
                    fontFamily = font
                )
            }

        }
    }
    // Each PIN dialog's confirm starts the matching request with the entered PIN; its dismiss only
    // hides it.
    if (oldPinDialog.value) {
        PINDialog(
            ctx,
            true,
            { oldPinDialog.value = false },
            { oldPin -> verifyOldPin(ctx, oldPin) },
            "You are setting a new app PIN. Please enter your old PIN below."
        )
    }

    if (showNewPinDialog.value) {
        PINDialog(
            ctx,
            true,
            { showNewPinDialog.value = false },
            { newPin -> submitNewPin(ctx, newPin) },
            "You are setting a new app PIN. Please enter your new PIN below."
        )
    }
    if (fingActiv.value) {
        PINDialog(
            ctx,
            true,
            { fingActiv.value = false },
            { activateFinger(ctx, it) },
            "You are setting up fingerprint login"
        )
    }
    // Dismissing the loading dialog is the only way in this screen to clear loading after a refused
    // request or a prompt error.
    if (fingerPrintLoading.value) {
        loadingDialog(
            true,
            "Setting up, please wait...",
            { fingerPrintLoading.value = false }
        )
    }
    if (showingConfirm.value) {
        confirmDialog(
            true,
            { showingConfirm.value = false },
            {
                // A confirmed answer commits uFin as false and clears fing; either answer closes
                // the dialog.
                if (it) {
                    val sharedPreferences = ctx.getSharedPreferences(
                        "pl.bravilix.nbank.userdata", Context.MODE_PRIVATE
                    )
                    sharedPreferences.edit().putBoolean("uFin", false).commit()
                    fing = false
                    refreshFingerLabels()
                }
                showingConfirm.value = false
            },
            titleText = "Are you sure you want to disable fingerprint login?"
        )
    }
}

object ComposableSingletonsAppAccessActivityKt {
    internal var `lambda-1`: @Composable RowScope.() -> Unit = {
            Text("Change PIN", color = Color(0xFF748CAB), fontFamily = font)
    }
}

/*
 * Decides where the app starts and holds the Compose pieces and helpers that the other screens
 * share. onCreate runs its checks in a fixed order: network, root, app version and stored token.
 * Only then does it ask the server for the session's lock status, and the answer routes to the
 * dashboard, the NBPNARequestActivity screen or the PIN screen. File-level variables carry state
 * between screens: fing, aufing and testacc are set in onCreate and read by showScreen and the
 * dialogs, while UTkn, filled after the lock-status answer, is the token lockApp sends. All four
 * dialogs ignore the back key and outside taps, so only their own buttons close them, and
 * PINDialog can fill in the PIN by decrypting a stored copy through a biometric prompt.
 */
package pl.bravilix.nbank

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.content.Context
import android.content.Intent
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
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.window.Dialog
import androidx.fragment.app.FragmentActivity
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope

/**
 * Start screen and router. It draws MainBG, but once the lock-status answer has been parsed it
 * moves on to another activity in every branch.
 */
class MainActivity : ComponentActivity() {
    /**
     * Each gate below returns after starting another activity, so their order matters: a missing
     * network is caught before anything else, and a rooted device or an outdated app never reaches
     * the token or the server. setContent runs before the token check, so MainBG is what shows
     * while the lock-status request is in flight.
     */
    @SuppressLint("UnsafeIntentLaunch", "CoroutineCreationDuringComposition")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The return also skips setContent, so the activity draws nothing of its own when it
        // leaves here.
        if (!NetworkUtils.isInternetAvailable(this)) {
            startActivity(Intent(this, NoInternetActivity::class.java))
            return
        }


        val udata = getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
        // fing mirrors uFin as stored at start, and nothing in this file updates it later.
        fing = udata.getBoolean("uFin", false)

        // With fingerprint off, uAFin is forced to false before it is read, so aufing can be true
        // only when fing is true. commit writes synchronously.
        if (!fing) {
            udata.edit().putBoolean("uAFin", false).commit()
        }

        aufing = udata.getBoolean("uAFin", false)

        // The default is the text "null", not a null reference, so a missing token shows up as
        // that string and is caught by the check after setContent.
        val uTkn = udata.getString("uToken", "null")

        val uFin = udata.getBoolean("uFin", false)

        val uAFin = udata.getBoolean("uAFin", false)

        if(uTkn != null) {
            // Only the part before the first "*" is compared, and a token with no "*" is compared
            // whole. A match sets testacc, which leaves screenshots allowed here and in showScreen
            // for the rest of the process.
            if (listOf("ODkzNzU1MjkuNTUzYzMyOQ", "MjU0MjUzNTIuMTgzZjVjOA", "ODQ2MDg5NDAuNTBiMDdhYw").contains(uTkn.split("*")[0])) {
                testacc = true
            }
        }


        if (DeviceIdProvider.isDeviceRooted(this)) {
            startActivity(Intent(this, SysModifiedDetectedActivity::class.java))
            return
        }

        // Sprawdź wersję aplikacji
        val iApp = checkVersion(this)
        // checkVersion returns -1 only when the installed version parses and is older than the
        // server's. Any failure gives 0, and the start goes on.
        if (iApp == -1) {
            startActivity(Intent(this, OutdatedAppActivity::class.java))
            return
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Wyłącz robienie screenshotów
        if(!testacc) {
            // FLAG_SECURE blocks screenshots and screen recording of this window. It depends on
            // testacc, so the token test above must run first.
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        // The extra is copied into the file-level nbaToken, which later decides whether the
        // request screen opens or the value is handed on to PINActivity. It stays null when the
        // intent has no such extra.
        nbaToken = intent.getStringExtra("nbatoken")

        // setStatusBarColor is called inside the composition, so it runs again with each
        // recomposition of this content.
        setContent {
            MainBG()
            setStatusBarColor()
        }


        // With no stored token, both fingerprint flags are reset so a later login starts without
        // them, and the user goes to WelcomeActivity.
        if (uTkn == "null") {
            udata.edit().putBoolean("uFin", false).commit()
            udata.edit().putBoolean("uAFin", false).commit()
            startActivity(Intent(this, WelcomeActivity::class.java))
            return
        }

        // AlarmReceiver posts the polled notifications; it needs the permission and a first alarm.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The permission request is asynchronous, so rescheduleAlarm below runs at once,
            // whatever the user answers.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        AlarmReceiver().rescheduleAlarm(this)



        if(!uFin) {
            udata.edit().putBoolean("uFin", false).commit()
        }
        if(!uAFin) {
            udata.edit().putBoolean("uAFin", false).commit()
        }

        // sprawdź status lockdown - jak 200, to zostaw w spokoju
        val client = HttpClient()
        val mapper = jacksonObjectMapper()
        // GlobalScope keeps the request running even if this activity is destroyed. requestFailed
        // turns a network error or a JSON parse failure into a toast, and invokeOnCompletion
        // closes the client in every case: success, an early return@launch or a failure.
        // Dispatchers.Main lets the branches start activities directly, and the Ktor call suspends
        // rather than blocking the main thread.
        GlobalScope.launch(Dispatchers.Main + requestFailed(this)) {
            val resp = client.get("https://api.bank-service.example/nbank/mobileapi/v1/lockstatus") {
                contentType(ContentType.Application.Json)

                // Dodaj nagłówek Authorization
                headers {
                    // Authorization carries the stored token exactly as kept, with no scheme
                    // prefix added, and X-DeviceID comes from DeviceIdProvider.
                    append("X-NBICC", htpiccode())
                    append(
                        "Authorization",
                        uTkn.toString()
                    ) // Dodaj uTkn jako wartość nagłówka Authorization
                    append("X-DeviceID", DeviceIdProvider.getAndroidId(this@MainActivity))
                }
            }.body<String>()

            // Jackson reads small JSON integers as Int, so the comparison with 200 works when the
            // server sends a number. A code sent as the string "200" fails the comparison and
            // takes the else branch.
            val jsonMap = mapper.readValue(resp, object : TypeReference<Map<String, Any>>() {})
            val rMsg = jsonMap["Message"]

            // UTkn is set only after a parsed answer, so a lockApp call made before this point
            // sends whatever UTkn held before.
            UTkn = uTkn

            if (jsonMap["EmersollyResponseCode"] == 200) {
                // The request screen takes the token under the extra key "token", while
                // PINActivity below receives it as "nbatoken".
                if(nbaToken != null) {
                    val intent = Intent(this@MainActivity, NBPNARequestActivity::class.java)
                    intent.putExtra("token", nbaToken)
                    startActivity(intent)
                    return@launch
                } else {
                    startActivity(Intent(this@MainActivity, DashMainActivity::class.java))
                    // dashboard time
                }
            } else {
                // For either aprc value, the stored token is removed and the app restarts in a new
                // task. The next onCreate then reads the "null" default, clears both fingerprint
                // flags and opens WelcomeActivity.
                if(jsonMap["aprc"] == 403766 || jsonMap["aprc"] == 401766) {
                    udata.edit().remove("uToken").commit();
                    startFresh(this@MainActivity);
                    return@launch
                }

                // Any other non-200 answer leads to PINActivity, passing nbatoken along when it
                // was given.
                if(nbaToken != null) {
                    val intent = Intent(this@MainActivity, PINActivity::class.java)
                    intent.putExtra("nbatoken", nbaToken)
                    startActivity(intent)
                    return@launch
                } else {
                    startActivity(Intent(this@MainActivity, PINActivity::class.java))
                }
            }
        }.invokeOnCompletion { client.close() }

    }

    /**
     * The status bar gets the same blue-grey as the card. On API 30 and later, passing 0 with the
     * APPEARANCE_LIGHT_STATUS_BARS mask clears that flag, so the status icons are drawn light. On
     * older versions, assigning SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN alone replaces every other
     * visibility flag, which also drops the light-status-bar flag.
     */
    private fun setStatusBarColor() {
        val window = window
        window.statusBarColor = Color(0xFF748CAB).toArgb()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // Starsze wersje: ustaw flagę na przestarzałe FLAGS
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    // sprawdzanie wersji aplikacji
    private fun checkVersion(ctx: Context): Int {
        // runBlocking holds onCreate until the version request and comparison finish. A check that
        // fails (no answer, or a version that cannot be compared) counts as equal, so the start goes
        // on to the session check.
        return runCatching { runBlocking {
            // Versions must match major.minor.patch with an optional letter suffix. Parts are
            // compared as numbers and the first difference wins, so "1.2.10" against "1.2.9" gives
            // "newer", not the lexical "older". The suffix compares as text, so "1.2.3" against
            // "1.2.3b" gives "older" because "" sorts before "b". A version such as "1.2" or
            // "1.2.3-rc" fails matchEntire, and runCatching turns the exception into 0.
            fun compareVersions(version1: String, version2: String): String {
                val regex = Regex("(\\d+)\\.(\\d+)\\.(\\d+)([a-zA-Z]*)")

                data class ParsedVersion(
                    val major: Int,
                    val minor: Int,
                    val patch: Int,
                    val suffix: String
                )

                fun parse(regex: Regex, version: String): ParsedVersion {
                    val match = regex.matchEntire(version) ?: throw IllegalArgumentException("Invalid version: $version")
                    // The suffix group matches the empty string when no letters follow, so suffix
                    // is "" rather than null.
                    val (major, minor, patch, suffix) = match.destructured
                    return ParsedVersion(
                        major.toInt(),
                        minor.toInt(),
                        patch.toInt(),
                        suffix.ifEmpty { "" }
                    )
                }

                // version1 is the installed version and version2 is the server's, so "older" means
                // the app is behind.
                val v1 = parse(regex, version1)
                val v2 = parse(regex, version2)

                when {
                    v1.major != v2.major -> return if (v1.major < v2.major) "older" else "newer"
                    v1.minor != v2.minor -> return if (v1.minor < v2.minor) "older" else "newer"
                    v1.patch != v2.patch -> return if (v1.patch < v2.patch) "older" else "newer"
                    v1.suffix != v2.suffix -> return if (v1.suffix < v2.suffix) "older" else "newer"
                    else -> return "equal"
                }
            }

            // This client is separate from the one in onCreate and is closed as soon as the body
            // has been read.
            val client = HttpClient()
            val mapper = jacksonObjectMapper()

            val resp = client.get("https://api.bank-service.example/nbank/mobileapi/v1/version") {
                contentType(ContentType.Application.Json)

                headers {
                    append("X-NBICC", htpiccode())
                }
            }.body<String>()
            client.close()

            val jsonMap = mapper.readValue(resp, object : TypeReference<Map<String, Any>>() {})
            // A missing or non-text "version" makes the cast throw, and runCatching turns that
            // into 0.
            val nver = jsonMap["version"] as String
            val pi = packageManager.getPackageInfo(packageName, 0);
            // A null versionName becomes the text "null", which fails the regex and yields 0.
            val version: String = pi.versionName.toString()
            // compareVersions returns only the three listed strings. The else branch is there
            // because a when used as a value over String must be exhaustive.
            return@runBlocking when (compareVersions(version, nver)) {
                "older" -> -1
                "equal" -> 0
                "newer" -> 1
                else -> 0
            };
        } }.getOrDefault(0)
    }
}

/**
 * These flags live for the whole process. fing holds uFin as read in onCreate, aufing holds uAFin
 * after the forced reset, and testacc turns true only on a matching token; nothing in this file
 * sets it back to false.
 */
var fing = false;
var aufing = false;
var testacc = false;

/**
 * Nunito at weight Black, used by most of the text in this file.
 */
val font = FontFamily(
    Font(
        resId = R.font.nunito,
        weight = FontWeight.Black,
    ),
)

/**
 * Inside onCreate, the local val of the same name shadows this variable. It is also distinct from
 * UTkn, which is what lockApp reads.
 */
var uTkn = ""

/**
 * Private to this file. onCreate overwrites it on every start with the intent's "nbatoken" extra,
 * or with null.
 */
private var nbaToken: String? = null

/**
 * Window setup of the Activities written for existing screens, as their siblings do it: portrait,
 * FLAG_SECURE unless testacc, the screen and the status bar colour.
 */
fun ComponentActivity.showScreen(screen: @Composable () -> Unit) {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    if (!testacc) {
        // Same rule as in onCreate: once a matching test token is read at start, screenshots stay
        // allowed on every screen that uses this.
        window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
    setContent {
        screen()
        // These lines come after screen() inside the content lambda, so they run on each
        // recomposition of it.
        window.statusBarColor = Color(0xFF748CAB).toArgb()
        window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
    }
}

fun startFresh(context: Context) {
    val intent = Intent(context, MainActivity::class.java)
    // CLEAR_TASK removes every activity in the task and works only together with NEW_TASK. The
    // pair also lets a non-activity context start it. MainActivity then reruns all its checks from
    // the beginning.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}

/**
 * For a request's coroutine: when the bank cannot be reached, or answers with something that is not
 * its JSON, onFail clears the screen's loading state and the user is told, instead of the app
 * crashing.
 */
fun requestFailed(context: Context, onFail: () -> Unit = {}) = CoroutineExceptionHandler { _, _ ->
    onFail()
    // The exception itself is ignored, so every failure gives this one message. onFail runs first,
    // so the caller's loading state is cleared before the toast.
    Toast.makeText(context, "Cannot connect to Noro Bank. Please check your device connection.", Toast.LENGTH_LONG).show()
}

/**
 * Posts a lock request for the session using UTkn and reads the same JSON shape as the lock-status
 * check. A 200 restarts the app, so MainActivity asks for the lock status again and routes from
 * that answer. Otherwise the server's Message is shown, and the aprc 403766 case also restarts.
 */
fun lockApp(context: Context, closeApp: Boolean = false) {
    val httpClient = HttpClient()
    val mapper = jacksonObjectMapper()
    GlobalScope.launch(Dispatchers.Main + requestFailed(context)) {
        val httpResponse: HttpResponse = httpClient.post("https://api.bank.example/nbank/mobileapi/v1/session/lock") {
            headers {
                // The token is sent exactly as stored; any scheme prefix must already be part of
                // UTkn.
                append("Authorization", "$UTkn")
            }
        }
        val stringbody: String = httpResponse.body()
        val jsonmap = mapper.readValue<Map<String, Any>>(stringbody)
        val msg = jsonmap["Message"]
        val code = jsonmap["EmersollyResponseCode"]
        if (code == 200) {
            startFresh(context)
        } else {
            if (jsonmap["aprc"] == 403766) {
                startFresh(context)
            }
            // When the Message key is missing, "$msg" shows the text "null".
            Toast.makeText(context, "$msg", Toast.LENGTH_LONG).show()
        }
    }.invokeOnCompletion { httpClient.close() }
}

/**
 * onDismissRequest is empty, so the back key and outside taps do not close the dialog. Each button
 * reports its answer through onResult and then calls onDismiss, where the caller must set
 * showDialog to false; for example, the confirm button gives onResult(true) and then onDismiss().
 */
@Composable
fun confirmDialog(
    showDialog: Boolean,
    onDismiss: () -> Unit,
    onResult: (Boolean) -> Unit,
    confirmText: String = "Yes",
    declineText: String = "No",
    titleText: String = "Are you sure?",
    ) {
    if (showDialog) {
        Dialog(onDismissRequest = { }) {
            Box(
                modifier = Modifier
                    .background(Color(0xFF_74_8C_AB), RoundedCornerShape(12.dp))
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text(
                        text = "$titleText",
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = font
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Button(
                            onClick = { onResult(true); onDismiss() },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF_00_00_00))
                        ) {
                            Text(confirmText)
                        }
                        Spacer(modifier = Modifier.width(16.dp))
                        Button(
                            onClick = { onResult(false); onDismiss() },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF_00_00_00))
                        ) {
                            Text(declineText)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Unlike confirmDialog, the confirm button only calls onResult with the text and leaves closing to
 * the caller, while the decline button only calls onDismiss. The entered text is not cleared after
 * submitting.
 */
@Composable
fun inputDialog(
    showDialog: Boolean,
    onDismiss: () -> Unit,
    onResult: (String) -> Unit,
    placeholder: String,
    confirmText: String = "OK",
    declineText: String = "Cancel",
    titleText: String = "Enter text below",
    ) {
    // input is remembered outside the showDialog branch, so typed text survives hiding and reopening
    // the dialog.
    var input by remember { mutableStateOf("") }

    // Local text field used only by this dialog: a centered single line on a dark pill, with the
    // placeholder shown in half-transparent blue-grey while value is empty.
    @Composable
    fun TextField(
        value: String,
        onValueChange: (String) -> Unit,
        placeholder: String
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp)
                .background(Color(0xBF_00_00_00), RoundedCornerShape(40.dp))
                .padding(12.dp),
            textStyle = TextStyle(
                color = Color(0xFF_74_8C_AB),
                fontSize = 18.sp,
                fontFamily = font,
                textAlign = TextAlign.Center),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (value.isEmpty()) {
                    // Drawn in the same decoration box as innerTextField, so the placeholder and
                    // the cursor overlap until the first character is typed.
                    Text(
                        text = placeholder,
                        color = Color(0x80_74_8C_AB),
                        fontSize = 18.sp,
                        fontFamily = font
                    )
                }
                innerTextField()
            }
        )
    }

    if (showDialog) {
        Dialog(onDismissRequest = { }) {
            Box(
                modifier = Modifier
                    .background(Color(0xFF_74_8C_AB), RoundedCornerShape(12.dp))
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text(
                        text = "$titleText",
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = font
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Please enter the text below",
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontFamily = font
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    TextField(
                        value = input,
                        onValueChange = { newInput -> input = newInput },
                        placeholder = placeholder
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Button(
                            onClick = { onDismiss() },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF_00_00_00))
                        ) {
                            Text(declineText)
                        }
                        Spacer(modifier = Modifier.width(16.dp))
                        Button(
                            onClick = { onResult(input); },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF_00_00_00))
                        ) {
                            Text(confirmText)
                        }
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun ScrollableColumnPreview() {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Gray),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().height(300.dp).background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            repeat(50) { index ->
                Text(
                    text = "Item #$index",
                    modifier = Modifier.padding(8.dp),
                    fontSize = 20.sp
                )
            }
        }
    }
}

// Decrypts the stored PIN with the biometric-bound cipher and passes it to onSubmit
internal fun onFingerprintClick(context: Context, onSubmit: (String) -> Unit) {
    // BiometricPrompt needs a FragmentActivity, and any other context makes this cast throw
    // ClassCastException.
    val activity = context as FragmentActivity
    val bioPrefs = context.getSharedPreferences("pl.bravilix.nbank.biologindata", Context.MODE_PRIVATE)
    // "d" marks a missing IV. The caller then receives "" through onSubmit, the same value used
    // for every failure below.
    val encIVString = bioPrefs.getString("encIV", "d") ?: "d"
    if (encIVString == "d") {
        Toast.makeText(context, "Cannot perform the login.", Toast.LENGTH_LONG).show()
        onSubmit("")
        return
    }
    // The IV is stored as the text of a byte list, such as "[12, -5, 3]". The brackets are
    // removed, the text is split on ", " and each part is parsed, giving the bytes 12, -5 and 3.
    // encData below is read in the same format.
    val encIV = encIVString.removeSurrounding("[", "]").split(", ").map { it.toByte() }.toByteArray()
    val helper = BiometricHelper(context)
    // The cipher is initialized with the stored IV and handed to the prompt. After success, the
    // prompt's cryptoObject returns it for doFinal.
    val cipher = helper.getInitializedCipherForDecryption(encIV, fingerKeyAlias)
    showBiometricPrompt(
        activity,
        onSuccess = { authResult ->
            val encData = bioPrefs.getString("encData", "d") as String
            var decryptedData = ""
            if (encData == "d") {
                Toast.makeText(activity, "Cannot perform the login.", Toast.LENGTH_LONG).show()
                onSubmit("")
                return@showBiometricPrompt
            }
            val encDataBytes = encData.removeSurrounding("[", "]").split(", ").map { it.toByte() }.toByteArray()
            val decryptedBytes = authResult.cryptoObject?.cipher?.doFinal(encDataBytes)
            decryptedBytes?.let {
                // Each byte becomes the char with that code, so the bytes 49, 50, 51 and 52 give
                // "1234".
                for (byte in it) {
                    decryptedData += byte.toInt().toChar()
                }
            }
            onSubmit(decryptedData)
        },
        onError = { code ->
            onSubmit("")
            when (code) {
                // onSubmit("") runs for every error code before its toast. The automatic prompt in
                // PINDialog drops an empty value, but the fingerprint key passes onSubmit straight
                // through, so callers also receive "" from there.
                BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                    Toast.makeText(activity, "Operation cancelled.", Toast.LENGTH_LONG).show()
                }

                BiometricPrompt.ERROR_LOCKOUT -> {
                    Toast.makeText(activity, "Fingerprint authorization timeout. You need to wait for 30 seconds.", Toast.LENGTH_LONG).show()
                }

                BiometricPrompt.ERROR_USER_CANCELED -> {
                    Toast.makeText(activity, "Operation cancelled.", Toast.LENGTH_LONG).show()
                }

                else -> {
                    Toast.makeText(activity, "Unknown error code: Code $code", Toast.LENGTH_LONG).show()
                }
            }

        },
        callers = listOf(helper, fingerKeyAlias),
        cipher = cipher!!
    )
}

/**
 * autoFingerShown is remembered outside the showDialog branch, so the automatic prompt fires at
 * most once while this composable stays in composition, even across hiding and showing. pin is
 * remembered inside the branch, so hiding the dialog drops the typed digits and reopening starts
 * empty.
 */
@Composable
fun PINDialog(
    context: Context,
    showDialog: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
    promptText: String = "Are you sure?",
    finger: Boolean = false
) {
    // Becomes 1 once the automatic fingerprint prompt has been shown
    var autoFingerShown by remember { mutableStateOf(0) }
    if (showDialog) {
        // Keys 1 to 12 on a 3-column grid make four rows: 1 to 9, then 10 (fingerprint, blank
        // label), 11 (digit 0) and 12 (backspace).
        val buttons = (1..12).toList()
        // PIN field state
        var pin by remember { mutableStateOf("") }
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The fingerprint key and the automatic prompt need both the stored uFin and finger set to
        // true.
        var fingerprintEnabled = context.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE).getBoolean("uFin", false)
        if (!finger) {
            fingerprintEnabled = false
        }
        Dialog(onDismissRequest = { }) {
            Box(
                modifier = Modifier
                    .background(Color(0xFF_74_8C_AB), RoundedCornerShape(12.dp))
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text(
                        text = "$promptText",
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = font
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "To continue, enter your PIN below",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = font
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    PINTextField(
                        value = pin,
                        onValueChange = { newpin -> pin = newpin },
                        placeholder = "App PIN"
                    )
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        content = {
                            items(buttons) { item ->
                                Box(
                                    modifier = Modifier
                                        .aspectRatio(1f)
                                        .padding(4.dp)
                                        .clip(RoundedCornerShape(35.dp))
                                        .background(Color(0xBF_00_00_00))
                                        .clickable(onClick = {
                                            vibrator.vibrate(VibrationEffect.createOneShot(116, VibrationEffect.DEFAULT_AMPLITUDE))
                                            when (item) {
                                                // With fingerprint off, this key only vibrates.
                                                10 -> { if (fingerprintEnabled) onFingerprintClick(context, onSubmit) }
                                                // Digits are appended with no length limit here.
                                                11 -> pin += "0"
                                                // Backspace on an empty PIN does nothing.
                                                12 -> { if (pin.length > 0) pin = pin.substring(0, pin.length - 1) }
                                                else -> pin += item.toString()
                                            }
                                        }),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = if (item == 10) "" else if (item == 11) "0" else if (item == 12) "←" else item.toString(),
                                        color = Color.White,
                                        fontSize = 18.sp,
                                        fontFamily = font,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        },
                        contentPadding = PaddingValues(2.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp) ,
                    )
                    // Submits pin as it stands, possibly empty, and does not clear it.
                    Button(
                        onClick = { onSubmit(pin) },
                        modifier = Modifier.fillMaxWidth(0.8f),
                        shape = RoundedCornerShape(120.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF_00_00_00))
                    ) {
                        Text("CONFIRM")
                    }
                    Button(
                        onClick = { onDismiss() },
                        modifier = Modifier.fillMaxWidth(0.8f),
                        shape = RoundedCornerShape(120.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF_00_00_00))
                    ) {
                        Text("CANCEL")
                    }
                }
            }
        }
        // The automatic prompt needs uAFin and fingerprintEnabled, and it must not have been shown yet. The
        // flag is set before onFingerprintClick runs, so a recomposition does not launch a second prompt.
        if (context.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE).getBoolean("uAFin", false)
            && autoFingerShown == 0 && fingerprintEnabled) {
            autoFingerShown = 1
            // The wrapper ignores "", so a cancelled or failed automatic prompt leaves the dialog
            // open for manual entry. remember(onSubmit) keeps the same wrapper while onSubmit is
            // unchanged.
            onFingerprintClick(context, remember(onSubmit) {
                { decryptedPin: String ->
                    if (decryptedPin.isNotEmpty()) {
                        onSubmit(decryptedPin)
                    }
                }
            })
        }
    }
}

data class NavbarItem(val text: String, val drawableImg: Int, val onClick: () -> Unit)

/**
 * Index 0 maps to Dashboard, 1 to Apekaner, 2 to Transfer and 3 to History, each as a one-item
 * list. Any other index returns an empty list, which navbar simply skips.
 */
fun navbarItems(count: Int, ctx: Context): List<NavbarItem> {
    return when (count) {
        0 -> listOf(NavbarItem("Dashboard", R.drawable.menu_burger, { ctx.startActivity(Intent(ctx, DashMainActivity::class.java)) }))
        1 -> listOf(NavbarItem("Apekaner", R.drawable.apekaner, { ctx.startActivity(Intent(ctx, ApekanerServicesActivity::class.java)) }))
        2 -> listOf(NavbarItem("Transfer", R.drawable.send_money, { ctx.startActivity(Intent(ctx, DashTransferActivity::class.java)) }))
        3 -> listOf(NavbarItem("History", R.drawable.exchange, { ctx.startActivity(Intent(ctx, DashTransActivity::class.java)) }))
        else -> emptyList()
    }
}

/**
 * currentDisplayCode is the index of the screen showing the bar. Its item is drawn black and its
 * click does nothing, so tapping it starts no second copy; on the Transfer screen it would be 2. A
 * value outside 0 to 3 highlights nothing and leaves all four items active.
 */
@Composable
fun navbar(context: Context, currentDisplayCode: Int) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF_74_8C_AB)),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // count must match the cases in navbarItems. Indices outside 0..3 produce no item.
        val count = 4
        items(count) { index ->
            navbarItems(index, context).forEach { lowItem ->
                Column(
                    modifier = Modifier.clickable { if (index != currentDisplayCode) lowItem.onClick() },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painter = painterResource(id = lowItem.drawableImg),
                        contentDescription = lowItem.text,
                        modifier = Modifier.size(32.dp),
                        tint = if (index == currentDisplayCode) Color.Black else Color.DarkGray
                    )
                    Text(
                        text = lowItem.text,
                        color = if (index == currentDisplayCode) Color.Black else Color.DarkGray,
                        fontSize = 12.sp,
                        fontFamily = font
                    )
                }
            }
        }
    }
}

/**
 * isVisible starts false, and LaunchedEffect(Unit) sets it true once after the first composition,
 * so the spinner fades in over 500 ms. Nothing here sets it back, so the exit fade never runs from
 * inside.
 */
@Composable
fun LoadingAnimation(
    color: Color = Color.Black,
    size: Dp = 48.dp,
    thickness: Dp = 4.dp
    ) {
    var isVisible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { isVisible = true }
    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn(animationSpec = tween(500)),
        exit = fadeOut(animationSpec = tween(500))
        ){
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    modifier = Modifier.size(size),
                    color = color,
                    strokeWidth = thickness
                )
            }
        }
    }
}

/**
 * Like the other dialogs, it ignores back and outside taps. The optional button is the only way
 * out from inside, and it calls onDismiss.
 */
@Composable
fun loadingDialog(
    showDialog: Boolean,
    titleText: String,
    onDismiss: () -> Unit,
    cancelButtonPresent: Boolean = false,
    cancelButtonText: String = "Cancel",
    ) {
    if (showDialog) {
        Dialog(onDismissRequest = { }) {
            Box(
                modifier = Modifier
                    .background(Color(0xFF_74_8C_AB), RoundedCornerShape(12.dp))
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text(
                        text = "$titleText",
                        color = Color.Black,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = font
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    LoadingAnimation(size = 64.dp, thickness = 8.dp)
                    if (cancelButtonPresent) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(
                            onClick = { onDismiss() },
                            modifier = Modifier.fillMaxWidth(0.8f),
                            shape = RoundedCornerShape(120.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF_00_00_00))
                        ) {
                            Text("Cancel")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Color(0) is fully transparent and is used for both the bar and the button behind the arrow. The
 * Spacer after the Row is emitted into the caller's layout, so that layout decides where the 8.dp
 * gap goes; in a Column it falls below the bar.
 */
@Composable
fun bktopbar(text: String, arrowaction: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color(0)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Button(
            onClick = { arrowaction() },
            modifier = Modifier.size(32.dp),
            contentPadding = PaddingValues(0.dp), // Remove default padding
            colors = ButtonDefaults.buttonColors(containerColor = Color(0))
        ) {
            Icon(
                painter = painterResource(id = R.drawable.arrowback),
                contentDescription = "Back",
                tint = Color.Black
            )
        }

        Text(
            text = text,
            color = Color.Black,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = font
        )
    }
    Spacer(modifier = Modifier.height(8.dp))
}

@Composable
fun topbar(name: String, ctx: Context) {
    // The name sits on the left and TopbarItemContent at the far end, spread apart by SpaceBetween
    // in a 64.dp-high row.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(Color(0)),
        horizontalArrangement = Arrangement.SpaceBetween,
        content = {
            item {
                Text(
                    text = name,
                    color = Color.Black,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font
                )
            }
            item {
                with(TopbarItemContent(ctx)) { Content() }
            }
        }
    )
}

@Composable
fun inDev(text: String, textSize: TextUnit = 14.sp) {
    // A rounded copper-toned box holding the text, at 14.sp unless textSize is given.
    Box(
        modifier = Modifier
            .background(Color(0xFF_C5_7F_4E), RoundedCornerShape(12.dp))
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = textSize,
            fontFamily = font
        )
    }
}

@Composable
fun RoundedDivider(
    color: Color = Color.Black,
    thickness: Dp = 4.dp,
    widthFraction: Float = 1f,
    cornerRadius: Dp = 50.dp
    ) {
    // The 50.dp corner radius is larger than the 4.dp height, so the corners are limited to half
    // the height and the line gets fully round ends.
    Box(
        modifier = Modifier
            .fillMaxWidth(widthFraction)
            .height(thickness)
            .clip(RoundedCornerShape(cornerRadius))
            .background(color)
    )
}

@Composable
private fun cardButton(text: String, onClick: () -> Unit) {
    // Dark button at 90% width with blue-grey text; MainBG uses it for its three choices.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(0.9f),
        shape = RoundedCornerShape(30.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
    ) {
        Text(text, color = Color(0xFF748CAB), fontSize = 16.sp, fontFamily = font)
    }
}

@Composable
private fun MainBG() {
    // Screen behind the start checks: a gradient from 0xFF394555 to 0xFF181F28 with a card whose
    // three buttons open DashMainActivity, PINActivity and Activation1Activity directly, without
    // waiting for the lock-status answer.
    val gradientBrush = Brush.horizontalGradient(
        colors = listOf(Color(0xFF_39_45_55), Color(0xFF_18_1F_28))
    )
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradientBrush),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF_74_8C_AB))
        ) {
            Column(
                modifier = Modifier.padding(30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                val cardContext = LocalContext.current
                // Built on every composition of this card. Only the "n" uses it, placed before
                // "bank" in the shared font.
                val nbankRegFont = FontFamily(
                    Font(
                        resId = R.font.nbankregfont,
                        weight = FontWeight.Black,
                    ),
                )
                Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top){
                    Text(
                        "n",
                        fontFamily = nbankRegFont,
                        fontSize = 48.sp,
                    )
                    Text(
                        "bank",
                        fontFamily = font,
                        fontWeight = FontWeight.Bold,
                        color = Color.Black,
                        fontSize = 40.sp,
                    )
                }
                Text(
                    text = "Welcome",
                    color = Color.DarkGray,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = font
                )
                Text(
                    text = "Sign in to continue",
                    color = Color.Black,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = font
                )
                Spacer(modifier = Modifier.height(30.dp))

                cardButton("Accounts") {
                    cardContext.startActivity(Intent(cardContext, DashMainActivity::class.java))
                }
                Spacer(modifier = Modifier.height(15.dp))
                cardButton("Log in to an existing account") {
                    cardContext.startActivity(Intent(cardContext, PINActivity::class.java))
                }
                Spacer(modifier = Modifier.height(15.dp))
                cardButton("Create an account") {
                    cardContext.startActivity(Intent(cardContext, Activation1Activity::class.java))
                }
            }
        }
    }
}

/**
 * Color(4285828267) is the long form of 0xFF748CAB, the same blue-grey as the card and dialog
 * backgrounds. The labels are RowScope lambdas, so they can be passed straight in as Button
 * content.
 */
internal val continueLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Continue", color = Color(4285828267), fontSize = 20.sp, fontFamily = font) }

internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel", color = Color(4285828267), fontSize = 20.sp, fontFamily = font) }

internal val secondCancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel", color = Color(4285828267), fontSize = 20.sp, fontFamily = font) }

/**
 * These icons have a null contentDescription, so screen readers skip them unless the button around
 * them supplies a label.
 */
internal val backIcon: @Composable (RowScope.() -> Unit) = { Image(painter = painterResource(id = R.drawable.left), contentDescription = null, modifier = Modifier.size(32.dp)) }

internal val refreshIcon: @Composable (RowScope.() -> Unit) = { Image(painter = painterResource(id = R.drawable.refresh), contentDescription = null, modifier = Modifier.size(32.dp)) }

internal val settingsIcon: @Composable (RowScope.() -> Unit) = { Image(painter = painterResource(id = R.drawable.settings), contentDescription = null, modifier = Modifier.size(32.dp)) }

internal val lockIcon: @Composable (RowScope.() -> Unit) = { Image(painter = painterResource(id = R.drawable.lock), contentDescription = null, modifier = Modifier.size(32.dp)) }

/**
 * ColumnScope content: a greeting and a loading line, stacked and centered inside 16.dp padding.
 */
internal val welcomeContent: @Composable (ColumnScope.() -> Unit) = { Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(text = "Welcome to Noro Bank!", color = Color.Black, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = font); Spacer(modifier = Modifier.height(8.dp)); Text(text = "Loading the app...", color = Color.Black, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = font) } }

/*
 * Shows one request, found by the token in the launching intent, and lets the user approve or
 * decline it. onCreate resets the top-level Compose states and fetches the request's status, then
 * copies its JSON fields into those states. The screen composes at once with the defaults and
 * recomposes as the values arrive. awaiting and openedFromHistory pick one of three layouts.
 * Approve goes through a PIN dialog and Decline through a confirm dialog; each sends a PUT with
 * the token and an action code, then reacts to the response code. The states, token, request data
 * and fin are top-level, so every instance shares them.
 */
package pl.bravilix.nbank

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.fragment.app.FragmentActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.headers
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import android.content.Context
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import androidx.compose.runtime.MutableState

/**
 * Entry screen for a single request; everything it keeps lives in top-level properties, none in
 * the activity itself.
 */
class NBPNARequestActivity : FragmentActivity() {

    /**
     * Launches in GlobalScope, so the status fetch is not tied to this activity and keeps running
     * if the activity finishes first.
     */
    @OptIn(DelicateCoroutinesApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // fin must be set before setContent below, because the composed top bar reads it; each new
        // instance replaces it, so it finishes the instance whose onCreate ran last.
        fin = {
            finish()
        }
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays; it is
        // skipped when testacc is true.
        if (!testacc) window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The !! throws if the intent carries no "token" extra, which ends onCreate before any
        // state is reset.
        nbpnatoken = intent.getStringExtra("token")!!
        // fr defaults to false, which sends a finished request to the expiry notice rather than to
        // its details.
        openedFromHistory.value = intent.getBooleanExtra("fr", false)
        // The state outlives the screen: back to the defaults, so nothing of a request opened
        // before shows for this one.
        awaiting.value = true
        status.value = ""
        nbpnaDisplayText.value = "Loading..."
        hasAdditionalData.value = false
        nbpnaActionTypeCode.value = ""
        biometricAllowed.value = false
        // Runs on the main dispatcher, so the state writes below need no thread switch; the
        // element from requestFailed(this) joins the coroutine context, and launch returns at
        // once, so setContent runs without waiting for the fetch.
        GlobalScope.launch(Dispatchers.Main + requestFailed(this)) {
            val client: HttpClient = HttpClient()
            val mapper = jacksonObjectMapper()
            // Only X-NBICC is sent here, with no Authorization header; the query token alone
            // identifies the request.
            val statusResponse = client.get("https://api.nbank.example/nbank/mobileapi/v1/nbpna/tokenized_status?token=$nbpnatoken") {
                headers {
                    append(
                        "X-NBICC",
                        htpiccode()
                    )
                }
            }
            // The body is read as text and parsed into a map; Jackson turns JSON integers that fit
            // into Int and true/false into Boolean, which the casts below expect. A field that is
            // missing or of another type makes its cast throw; states already written keep their
            // new values, and later ones keep the reset values.
            val statusData: Map<String, Any> =
                mapper.readValue(statusResponse.body<String>())
            // No other call uses this client, so it is closed as soon as the body is parsed.
            client.close()
            // Any value other than 1 ends waiting. The state outlives the screen, so each request
            // sets it for itself.
            awaiting.value = statusData["awaiting"] as Int == 1
            // Selects which labelled fields additionalData lists; only one code has its own
            // layout.
            nbpnaActionTypeCode.value = statusData["action_typecode"] as String
            nbpnaDisplayText.value = statusData["display_text"] as String
            hasAdditionalData.value = statusData["additional_data"] as Boolean
            // action_data holds a JSON object encoded as a string, so it is parsed a second time,
            // here into nbpnaRequestData.
            nbpnaRequestData = mapper.readValue(statusData["action_data"] as String)
            // Passed to PINDialog as finger when approving.
            biometricAllowed.value = statusData["biometric_access"] as Boolean
            // Only when opened with "fr" and no longer awaiting; otherwise status stays "" and no final status is shown.
            if (openedFromHistory.value && !awaiting.value) {
                status.value = statusData["status"] as String
            }
        }
        // Composes at once with the reset values; when the coroutine writes the states, the
        // composables that read them recompose. setStatusBarColor runs during composition of this
        // root content.
        setContent { NoroBankScreen(); setStatusBarColor() }
    }

    /**
     * Sets a fixed status bar color that matches the card and keeps the bar icons light: through
     * WindowInsetsController on API 30 and newer, through systemUiVisibility before that.
     */
    private fun setStatusBarColor() {
        window.statusBarColor = Color(0xFF748CAB).toArgb()
        // clear the light status bar appearance so the bar icons stay light
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // Assigning the flags replaces all earlier ones, which also drops
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and so keeps the icons light on older versions.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

/**
 * Closes the current request screen; set in onCreate and read by the top bar arrows and the
 * FinCheck objects. Reading it before any onCreate throws UninitializedPropertyAccessException.
 */
private lateinit var fin : () -> Unit


/**
 * Fills the screen with a dark horizontal gradient and centers the request card on it.
 */
@Composable
private fun NoroBankScreen() {
    val backgroundGradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFF394555), Color(0xFF181F28)),
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundGradient)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        NBPNAScreen()
    }
}
/**
 * This must be set before hasAdditionalData becomes true. The detail view reads it during composition.
 */
lateinit var nbpnaRequestData : Map<String,Any?>
/**
 * Drives the loading dialog; the dialogs' submit handlers set it, and the action coroutines or the
 * dialog's own dismiss clear it.
 */
private val actionLoadingModal = mutableStateOf(false)
/**
 * Identifies the request in the status query and in both action bodies; it stays empty until
 * onCreate reads the intent.
 */
var nbpnatoken = ""
/**
 * True when the intent had fr set; with awaiting false, it chooses read-only details over the
 * expiry notice.
 */
val openedFromHistory = mutableStateOf(false)
/**
 * Holds the server's action_typecode, which selects the field layout in additionalData.
 */
val nbpnaActionTypeCode = mutableStateOf("")
/**
 * Main request text; shows Loading... until the status arrives.
 */
val nbpnaDisplayText = mutableStateOf("Loading...")
/**
 * Gates the additional data block in both detailed layouts.
 */
val hasAdditionalData = mutableStateOf(false)
val biometricAllowed = mutableStateOf(false)
/**
 * Starts true, so the first frame shows the review layout with Loading...; the status response
 * then sets it from its awaiting field.
 */
val awaiting = mutableStateOf(true)
/**
 * Holds the server's final status code as a string, one of the statusmap keys.
 */
val status = mutableStateOf("")
/**
 * Builds the card from the top-level states and keeps the two confirmation flags locally; the
 * dialogs are composed after the card, so they overlay it.
 */
@Composable
private fun NBPNAScreen(){
    val ctx = LocalContext.current
    // The dialog flags are remembered per composition, so they reset to false when the screen
    // leaves composition.
    val approveModal = remember { mutableStateOf(false) }
    val declineModal = remember { mutableStateOf(false) }
    // remember returns the same top-level state object, so when the action coroutines clear
    // actionLoadingModal, this dialog closes too.
    val loadingmodal = remember { actionLoadingModal }
    // Shadows the top-level property with the same state object, so reads below see the server's
    // value.
    val nbpnaActionTypeCode = remember { nbpnaActionTypeCode }
    val shape = RoundedCornerShape(20.dp)
    // Takes 90% of the box in each direction; its inner Column uses SpaceBetween, which keeps the
    // buttons at the bottom.
    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .fillMaxHeight(0.9f)
            .padding(8.dp),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(1f)
                .fillMaxHeight(1f)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF748CAB))
                .padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // awaiting decides whether Approve and Decline are offered. When false, openedFromHistory picks
            // between the expired notice and a read-only copy of the details with the final
            // status.
            if (awaiting.value) {
                // Takes 80% of the height, leaving the rest for the button row.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.8f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // fin is passed as a value, so it is read here during composition and must
                    // already be set.
                    bktopbar("NBPNA request",fin)
                    RoundedDivider()
                    Text(
                        "You have a request to review",
                        color = Color(0xFF000000),
                        fontWeight = FontWeight.Bold,
                        fontFamily = font,
                        fontSize = 24.sp
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        "Before taking any action, review the details below",
                        color = Color(0xFF000000),
                        fontWeight = FontWeight.Bold,
                        fontFamily = font,
                        fontSize = 20.sp
                    )
                    RoundedDivider()
                    Text(
                        nbpnaDisplayText.value,
                        color = Color(0xFF000000),
                        fontWeight = FontWeight.Bold,
                        fontFamily = font,
                        fontSize = 18.sp
                    )
                    // The block below reads nbpnaRequestData during composition, so its casts
                    // throw if the expected keys are missing.
                    if (hasAdditionalData.value) {
                        Spacer(modifier = Modifier.height(2.dp))
                        // Lists the request's fields for the known action type, and shows a fixed
                        // notice for any other type.
                        @Composable
                        fun additionalData(actionType: String) {
                            // Draws a small label over a bold value, then a gap of spacing (10.dp
                            // by default).
                            @Composable
                            fun entry(label: String, value: String, spacing: Dp = 10.dp) {
                                Text(label, color = Color(0xFF000000), fontSize = 10.sp, fontFamily = font)
                                    Spacer(modifier = Modifier.height(1.dp))
                                Text(
                                    value,
                                    color = Color(0xFF000000),
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 14.sp,
                                    fontFamily = font
                                )
                                Spacer(modifier = Modifier.height(spacing))
                            }
                            when (actionType) {
                                "ec4NuGXo" -> {
                                    // The cast throws if receiver_number is missing or is not
                                    // text.
                                    entry("Receiver account number", nbpnaRequestData["receiver_number"] as String)
                                    // The amount goes through a string template, so any type
                                    // works: 150.5 shows as "150.5 PLN", and a missing key as
                                    // "null PLN".
                                    entry("Amount", "${nbpnaRequestData["amount"]} PLN")
                                    entry("Reason", nbpnaRequestData["reason"] as String)
                                }

                                else -> {
                                    // Shown for any type code whose additional_data is true but
                                    // which has no known layout.
                                    Text(
                                        "This operation is marked with additional data, though we cannot show you anything as this operation was not set up in the app to show the specific data.",
                                        color = Color(0xFF000000),
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 14.sp,
                                        fontFamily = font
                                    )
                                }

                            }
                        }
                        // Reads the state, so a later change of action type recomposes this block.
                        additionalData(actionType = nbpnaActionTypeCode.value)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Only opens the confirm dialog; no request is sent until the dialog returns
                    // true.
                    Button(
                        onClick = { declineModal.value = true },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
                    ) {
                        Text("Decline")
                    }

                    // Opens the PIN dialog; the PIN entered there goes into the approve body.
                    Button(
                        onClick = { approveModal.value = true },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
                    ) {
                        Text("Approve")
                    }
                }
            }else{
                // A request that is no longer awaiting and did not come through openedFromHistory gets only
                // the expiry notice, with no details.
                if(!openedFromHistory.value){
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ){
                        // Same top bar as the review layout, but arrowaction wraps fin in a
                        // lambda, so fin is read only on tap.
                        bktopbar("NBPNA request", arrowaction = { fin() })
                        RoundedDivider()
                        Spacer(modifier = Modifier.height(16.dp))
                        // The expiry notice replaces all request details.
                        warningBox("Your request has expired and/or is not awaiting anymore.")
                    }
                }else {
                    // Same content as the review layout but without the buttons; used for a
                    // finished request opened with fr.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(0.8f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        bktopbar("NBPNA request", arrowaction = { fin() })
                        RoundedDivider()
                        Text(
                            "You have a request to review",
                            color = Color(0xFF000000),
                            fontWeight = FontWeight.Bold,
                            fontFamily = font,
                            fontSize = 24.sp
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            "Before taking any action, review the details below",
                            color = Color(0xFF000000),
                            fontWeight = FontWeight.Bold,
                            fontFamily = font,
                            fontSize = 20.sp
                        )
                        RoundedDivider()
                        Text(
                            nbpnaDisplayText.value,
                            color = Color(0xFF000000),
                            fontWeight = FontWeight.Bold,
                            fontFamily = font,
                            fontSize = 18.sp
                        )
                        if (hasAdditionalData.value) {
                            Spacer(modifier = Modifier.height(2.dp))
                            @Composable
                            fun additionalData(actionType: String) {
                                @Composable
                                fun entry(label: String, value: String, spacing: Dp = 10.dp) {
                                    Text(label, color = Color(0xFF000000), fontSize = 10.sp, fontFamily = font)
                                        Spacer(modifier = Modifier.height(1.dp))
                                    Text(
                                        value,
                                        color = Color(0xFF000000),
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 14.sp,
                                        fontFamily = font
                                    )
                                    Spacer(modifier = Modifier.height(spacing))
                                }
                                when (actionType) {
                                    "ec4NuGXo" -> {
                                        entry(
                                            "Receiver account number",
                                            nbpnaRequestData["receiver_number"] as String
                                        )
                                        entry("Amount", "${nbpnaRequestData["amount"]} PLN")
                                        entry("Reason", nbpnaRequestData["reason"] as String)
                                    }

                                    else -> {
                                        Text(
                                            "This operation is marked with additional data, though we cannot show you anything as this operation was not set up in the app to show the specific data.",
                                            color = Color(0xFF000000),
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 14.sp,
                                            fontFamily = font
                                        )
                                    }

                                }
                            }
                            additionalData(actionType = nbpnaActionTypeCode.value)
                        }
                    }
                    // Final state of the request as reported by the server
                    val statusmap = mapOf(
                        "0" to "Timed out",
                        "1" to "Canceled",
                        "2" to "Declined",
                        "3" to "Approved"
                    )
                    // Gives each status code a color: red for timed out and declined, grey for
                    // canceled, green for approved.
                    val statuscolormap = mapOf(
                        "0" to Color(0xFFBF1847),
                        "1" to Color(0xFF808080),
                        "2" to Color(0xFFBF1847),
                        "3" to Color(0xFF2AC598)
                    )
                    // An empty status means none was set. A code outside the four keys, such as
                    // "4", makes the !! throw.
                    if (status.value != "") {
                        Text(
                            statusmap[status.value]!!,
                            color = statuscolormap[status.value]!!,
                            fontFamily = font,
                            fontSize = 18.sp)
                    }
                }
            }
        }
    }
    // Composed outside the card so it overlays it; dismissing it only hides it, and any running
    // action request goes on.
    if (loadingmodal.value) {
        loadingDialog(
            true,
            "Performing action, please wait...",
            onDismiss = { loadingmodal.value = false })
    }
    // The PIN dialog shows the loading dialog before the request starts. biometricAllowed is passed
    // through as finger.
    if (approveModal.value) {
        // onSubmit receives the PIN, shows the loading dialog, then starts ApproveAction.
        PINDialog(
            ctx,
            true,
            onDismiss = { approveModal.value = false },
            onSubmit = { pin ->
                loadingmodal.value = true
                ApproveAction(ctx, pin)
            },
            promptText = "Are you sure you want to approve this operation?",
            finger = biometricAllowed.value
        )
    }
    if (declineModal.value) {
        // A true result shows the loading dialog and starts DeclineAction; false only closes the
        // dialog.
        confirmDialog(
            true,
            onDismiss = { declineModal.value = false },
            onResult = { if (it) {
                loadingmodal.value = true
                DeclineAction(ctx)
            } else {
                declineModal.value = false
            }
            },
            titleText = "Are you sure you want to decline this operation?"
        )
    }
}
/**
 * Sends the approve action with the PIN and shows the outcome as a toast. It is called from a
 * dialog callback, so the request runs in GlobalScope on the main dispatcher.
 */
private fun ApproveAction(ctx:Context, pincode:String){
    val preferences = ctx.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
    // This token goes into the Authorization header of the PUT; nil stands for no stored token and
    // triggers startFresh.
    val userToken = preferences.getString("uToken", "nil")
    if (userToken == "nil") {
        startFresh(ctx)
    }
    // One client per call; the invokeOnCompletion handler closes it once the coroutine ends,
    // whether by success, failure or cancellation.
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    // Built by string interpolation; the action code tells the server which action to take for
    // this token.
    val requestBody = """{"token":"$nbpnatoken", "pin":"$pincode", "action":"B5mRm25T"}"""
    // requestFailed gets ctx and a lambda that clears the loading flag; its result joins the
    // coroutine context.
    GlobalScope.launch(Dispatchers.Main + requestFailed(ctx) { actionLoadingModal.value = false }) {
        val response: HttpResponse =
            client.request("https://api.app-backend.example/nbank/mobileapi/v1/nbpna/take_action") {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
                headers { append("Authorization", userToken!!) }
                // Sent as PUT to the take_action endpoint, which both actions share.
                method = HttpMethod.Put
            }
        val responseText: String = response.body()
        val map: Map<String, Any?> = mapper.readValue(responseText);
        val msg = map["Message"]
        // The loading dialog is hidden after the body has been parsed (or when the request fails),
        // and before the outcome is shown.
        actionLoadingModal.value = false
        // The code is compared with the Int 200, and Jackson yields an Int for it; any other
        // value, a missing key included, goes to the else branch.
        if (map["EmersollyResponseCode"] == 200) {
            Toast.makeText(ctx, "Approved.", Toast.LENGTH_LONG).show()
            startFresh(ctx)
        } else {
            // An aprc of 403766 also triggers startFresh, before the server's message is shown.
            if (map["aprc"] == 403766) {
                startFresh(ctx)
            }
            // msg.toString() shows "null" when the body has no Message.
            Toast.makeText(ctx, msg.toString(), Toast.LENGTH_LONG).show()
        }
    }.invokeOnCompletion { client.close() }
}
/**
 * Same flow as ApproveAction, but without a PIN and with the decline action code.
 */
private fun DeclineAction(ctx:Context){
    val preferences = ctx.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
    val userToken = preferences.getString("uToken", "nil")
    if (userToken == "nil") {
        startFresh(ctx)
    }
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    val requestBody = """{"token":"$nbpnatoken", "action":"N8IA5bb0"}"""
    GlobalScope.launch(Dispatchers.Main + requestFailed(ctx) { actionLoadingModal.value = false }) {
        val response: HttpResponse =
            client.request("https://api.app-backend.example/nbank/mobileapi/v1/nbpna/take_action") {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
                headers { append("Authorization", userToken!!) }
                method = HttpMethod.Put
            }
        val responseText: String = response.body()
        // Here the loading flag is cleared before parsing, so if the body fails to parse, the
        // dialog is already hidden.
        actionLoadingModal.value = false
        val map: Map<String, Any?> = mapper.readValue(responseText);
        val msg = map["Message"]
        if (map["EmersollyResponseCode"] == 200) {
            Toast.makeText(ctx, "Declined.", Toast.LENGTH_LONG).show()
            // On success, startFresh follows the toast, the same as for approve.
            startFresh(ctx)
        } else {
            if (map["aprc"] == 403766) {
                startFresh(ctx)
            }
            Toast.makeText(ctx, msg.toString(), Toast.LENGTH_LONG).show()
        }
    }.invokeOnCompletion { client.close() }
}
/**
 * Draws a full-width orange notice box with centered text, at 22.sp unless textsize is given.
 */
@Composable
private fun warningBox(message:String,textsize:TextUnit = 22.sp){
    Box(
        modifier = Modifier
            .background(
                Color(0xFFC57F4E),
                shape = RoundedCornerShape(12.dp)
            )
            .padding(8.dp)
            .fillMaxWidth(1f),
        contentAlignment = Alignment.Center
    ){
        Text(message, fontFamily = font, fontSize = textsize)
    }
}

/**
 * Implements () -> Unit, so it can be passed wherever such a callback is expected.
 */
object NBPNAScreenFinCheck3 : () -> Unit {
    override fun invoke() {
        // only reads fin (throws if it is not set yet); it is not called here
        fin
    }
}

/**
 * Behaves the same as NBPNAScreenFinCheck3.
 */
object NBPNAScreenFinCheck4 : () -> Unit {
    override fun invoke() {
        // only reads fin (throws if it is not set yet); it is not called here
        fin
    }
}

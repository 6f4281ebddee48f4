/*
 * Lets the user send money to another account. AppCard keeps the account number, amount and reason
 * in local state. Send money only raises the PIN dialog, and submitting a PIN calls sendTransfer
 * with the current field values. sendTransfer posts a JSON body in a GlobalScope coroutine on the
 * main dispatcher and uses the file-level loadDialog and transferDialog flags to drive the dialogs
 * AppCard shows. On success it closes the PIN dialog, shows the server message and calls
 * fetchUserData; on failure it shows the message, calling startFresh first for one response code.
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
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DashTransferActivity: FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Screenshot protection is skipped only when testacc is true; setContent follows so the
        // flag is in place before anything is drawn.
        if(!testacc){
            this.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        setContent {
            NoroBankScreen()
            setStatusBarColor()
        }
    }
    /**
     * Paints the status bar. On Android 11 and later it clears the light-status-bar appearance; on
     * older versions it replaces systemUiVisibility with LAYOUT_FULLSCREEN alone.
     */
    private fun setStatusBarColor() {
        window.statusBarColor = Color(0xFF748CAB).toArgb()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controllerC = window.insetsController
            controllerC?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

/**
 * These two states live at file level so sendTransfer, which runs outside composition, can open and
 * close the dialogs that AppCard shows.
 */
private var transferDialog = mutableStateOf(false)
private var loadDialog = mutableStateOf(false)

@Composable
private fun NoroBankScreen() {
    val gradient = Brush.horizontalGradient(
        colors = listOf(
            Color(0xFF394555),
            Color(0xFF181F28)
        )
    )

    // Content card centered on top of the gradient background
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient)
            .padding(16.dp)
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}

// Helper to copy text to clipboard
private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    val clip = ClipData.newPlainText("User Account Number", text)
    clipboard?.setPrimaryClip(clip)
}

/**
 * Sends one transfer request, with all four body fields passed as strings exactly as typed. The
 * token comes from the uToken preference, with "nil" when it is unset, and goes in the
 * Authorization header next to the htpiccode() value.
 */
private fun sendTransfer(ctx: Context, ban: String, money: String, reasonInput: String = "Transfer of funds", pin: String) {

    val sp = ctx.getSharedPreferences("pl.bravilix.nbank.userdata", 0)
    val utok = sp.getString("uToken", "nil")
    var reason = reasonInput
    // The check runs on what the caller passed. Clearing the reason field therefore sends "No
    // reason provided.", while the "Transfer of funds" default applies only to callers that omit
    // the argument.
    if (reason == ""){
        reason = "No reason provided."
    }
    // The loading dialog is shown before the request starts and is cleared once the response body
    // has been parsed, or when the bank cannot be reached.
    loadDialog.value = true
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    var requestBody: String = mapper.writeValueAsString(
        mapOf("receiver" to ban, "amount" to money, "pin" to pin, "reason" to reason)
    )
    // requestFailed(ctx) is added to the coroutine context with a lambda that hides the loading
    // dialog. Running on Dispatchers.Main lets the dialog states and Toasts be touched directly.
    GlobalScope.launch(Dispatchers.Main + requestFailed(ctx) { loadDialog.value = false }) {
        val statement: HttpStatement = client.prepareRequest {
            url("https://api.bank.example/nbank/mobileapi/v1/transfer")
            contentType(ContentType.Application.Json)

            setBody(requestBody)
            headers{
                append("X-NBICC",htpiccode())
                append("Authorization", utok.toString())
            }
            method = HttpMethod.Post
        }
        // The whole body is read as text before the client is closed, then parsed into a map.
        val response: HttpResponse = statement.execute()
        val content = response.call.body<String>()
        client.close()
        val responseMap: Map<String,Any> = mapper.readValue(content)
        val msg = responseMap["Message"];
        loadDialog.value = false
        // Jackson maps small JSON integers to Int, so this equality matches a numeric 200; a code
        // sent as the string "200" would not match.
        if (responseMap["EmersollyResponseCode"] == 200){
            transferDialog.value = false
            Toast.makeText(ctx, msg.toString(), Toast.LENGTH_SHORT).show()

            // After a successful transfer, fetchUserData refreshes the user's data.
            fetchUserData(ctx)


        } else {
            // For this aprc value, startFresh(ctx) runs before the error message is shown.
            if (responseMap["aprc"] == 403766){
                startFresh(ctx)
            }
            // Failures use LENGTH_LONG. A missing Message prints as "null", since toString on a
            // null value gives that text.
            Toast.makeText(ctx, msg.toString(), Toast.LENGTH_LONG).show()
        }

    }
}
@Composable
private fun AppCard() {
    // State for text inputs
    var money by remember { mutableStateOf("10.00") }
    // ban holds the receiver account number; its field's onValueChange uppercases every edit, so
    // letters are always stored in capitals.
    var ban by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("Money transfer") }
    // remember { nem } returns the shared name state itself, so the top bar follows changes made
    // elsewhere.
    var name by remember { nem }
    // remember hands back the same shared MutableState, so writes from sendTransfer recompose this
    // screen.
    var showTransferDialog by remember { transferDialog }
    var showLoadDialog by remember { loadDialog }
    // The lock prompt flag is shared the same way through lockdialog.
    var showLockDialog by remember { lockdialog }

    val context = LocalContext.current

    // Card background and button colors
    val cardBg = Color(0xFF748CAB)
    val btnColor = Color(0xBF000000) // button color for actions

    // Column arrangement
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ){

        Column(
            modifier = Modifier
                .fillMaxWidth(1f)
                .fillMaxHeight(0.9f)
                .clip(RoundedCornerShape(24.dp))
                .background(cardBg)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Top bar + divider
            topbar(name, context)
            RoundedDivider()
            Spacer(modifier = Modifier.height(16.dp))

            // Main heading
            Text(
                text = "Perform money transfer",
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font

            )
            Spacer(modifier = Modifier.height(16.dp))

            // Description text
            Text(
                text = "You can send money from your account to a different one.",
                fontSize = 16.sp,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(8.dp))

            Text("User Bank Account Number", fontSize = 12.sp, fontFamily = font)
            // Text fields
            CustomTextField(
                value = ban,
                onValueChange = { ban = it.uppercase()  },
                placeholder = "User Bank Account Number",
                kbd = KeyboardType.Text
            )
            Spacer(modifier = Modifier.height(4.dp))

            Text("Transfer amount", fontSize = 12.sp, fontFamily = font)

            // The amount field uses CustomTextField's default numeric keyboard. The text is sent
            // unchanged, with no parsing here.
            CustomTextField(value = money, onValueChange = { money = it }, placeholder = "Amount of money to send")
            Spacer(modifier = Modifier.height(4.dp))

            Text("Transfer reason", fontSize = 12.sp, fontFamily = font)

            CustomTextField(
                value = reason,
                onValueChange = { reason = it },
                placeholder = "Transfer reason", // If blank, send a default reason
                kbd =  KeyboardType.Text
            )

            Spacer(modifier = Modifier.height(8.dp))
            // Send money only opens the PIN dialog; nothing is sent until a PIN is submitted.
            Button(
                onClick = {
                    showTransferDialog = true
                },
                modifier = Modifier
                    .height(48.dp)
                    .padding(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = btnColor),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("Send money", color = Color.White, fontSize = 14.sp, fontFamily = font, fontWeight = FontWeight.SemiBold)
            }
        }

            // navigation bar at the bottom
            navbar(context, 2)
        // Show the transfer dialog if needed
        if (showTransferDialog) {
            // onSubmit reads ban, money and reason at submit time and passes the PIN through. The
            // dialog stays open until a 200 response clears transferDialog or the user dismisses
            // it.
            PINDialog(
                context = context,
                showDialog = true,
                onDismiss = { showTransferDialog = false },
                onSubmit = { pin -> sendTransfer(context, ban, money, reason, pin) }
            )
        }
        // Dismissing the loading dialog clears the shared loadDialog flag but does not stop a
        // request already running.
        if (showLoadDialog) {
            loadingDialog(showDialog = true,
                titleText="Completing the transfer please wait...",
                onDismiss =  {showLoadDialog = false})
        }

        // Yes locks the app through lockApp; dismissing just clears the shared flag.
        if (showLockDialog) {
            confirmDialog (
                true,
                onDismiss = {showLockDialog = false},
                onResult = {isYes -> if (isYes) lockApp(context)},
                "Yes",
                "No",
                titleText = "Are you sure you want to lock the app?"
            )
        }
    }
}

/**
 * Rounded single-line input in the app's colours. The placeholder is drawn only while value is
 * empty, beneath the inner text field in the decoration box. The keyboard defaults to Number and
 * capitalization is off, so a caller that wants uppercase must convert, as the account number
 * field does.
 */
@Composable
private fun CustomTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    kbd: KeyboardType = KeyboardType.Number
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .background(Color(0xBF000000), RoundedCornerShape(30.dp))
            .padding(12.dp),
        textStyle = TextStyle(color = Color(0xFF748CAB), fontSize = 16.sp, fontFamily = font ),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            keyboardType = kbd
        ),
        singleLine = true,
        decorationBox = { innerTextField ->
            if (value.isEmpty()) {
                Text(placeholder, color = Color(0x80748CAB), fontSize = 16.sp, fontFamily = font )
            }
            innerTextField()
        }
    )
}

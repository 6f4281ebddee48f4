/*
 * Shows one transaction in full. DashTransDetailedActivity parses the JSON "details" extra into
 * the file-level transactionDetails map and stores finish() in finishScreen. Both are set before
 * the content, because AppCard reads them during composition. AppCard decodes additional_data,
 * chooses the counterparty and reason by transaction_type, and lays out AppCardEntry rows, some of
 * which copy their value to the clipboard. When userdata is null, NoroBankScreen replaces both
 * globals with a sample outgoing transfer and a back action that does nothing.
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
import com.fasterxml.jackson.module.kotlin.readValue
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.io.encoding.Base64

/**
 * Set by onCreate, or by NoroBankScreen when userdata is null. Reading it before either has run
 * throws UninitializedPropertyAccessException.
 */
lateinit var transactionDetails: Map<String, Any>
/**
 * Back action handed to bktopbar. Because it is file-level, it always holds the finish of the most
 * recently created instance of this activity.
 */
private lateinit var finishScreen: () -> Unit;
class DashTransDetailedActivity: ComponentActivity() {
    override fun onCreate(savedInstanceBundle: Bundle?) {
        super.onCreate(savedInstanceBundle)
        // The extra is required; the !! throws if the activity is started without "details".
        val transDetails = intent.getStringExtra("details")!!
        finishScreen = {finish()}
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if(!testacc){
            this.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // Jackson rebuilds the map from the JSON. date, amount and account_number must come back
        // as Strings, since AppCard casts them.
        transactionDetails =
            com.fasterxml.jackson.module.kotlin.jacksonObjectMapper().readValue<Map<String, Any>>(
                transDetails
            )
        // setContent comes last, so both globals are set before the first composition reads them.
        setContent {
            NoroBankScreen()
            setStatusBarColor()
        }
    }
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

@Composable
private fun NoroBankScreen() {
    // When userdata is null, a sample tr_out transaction and a no-op back action replace the
    // globals. Because this sample's additional_data is already a map, AppCard skips the Base64
    // decode for it.
    if(userdata==null) {
        finishScreen = {}
        transactionDetails = mapOf(
            "date" to "18/04/2025",
            "transaction_type" to "tr_out",
            "amount" to "-10.00",
            "amount_after" to "140.00",
            "account_number" to "XX",
            "globalid" to "1",
            "usertrid" to "2",
            "additional_data" to mapOf(
                "sent_to" to "YY",
                "receiver" to "Use Sur",
                "reason" to "iduno"
            )
        )
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(4281943381), Color(4279770920))))
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }

}

/**
 * The label becomes the clip description. If the clipboard service is unavailable, nothing is
 * copied.
 */
private fun copyToClipboard(context: Context, title: String, text: String) {
    val clipboardManager = context.getSystemService(ClipboardManager::class.java)
    val clipData = ClipData.newPlainText(title, text)
    clipboardManager?.setPrimaryClip(clipData)
}

@Composable
private fun AppCard() {
    val context = LocalContext.current
    // remember returns the shared nem state itself, so the name follows its updates. The surname
    // is read fresh on each composition.
    var name by remember { nem }
    var surname = surnam.value
    var fullName= "$name" + " " + "$surname"
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(4285828267))
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(4285828267))
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {


            bktopbar("Transaction details",finishScreen)
            RoundedDivider()
            var details: Map<String,Any>
            // With userdata present, additional_data is decoded as in the transaction list. It is
            // reversed, padded to a multiple of 4 (a 7-character string gets (4 - 3) % 4 = 1 "="),
            // Base64-decoded, then split into pairs on ';' and the first '='.
            if (userdata!=null) {
                // Additional data arrives as reversed, unpadded Base64 of "key=value;..." pairs
                val decoded =
                    transactionDetails["additional_data"].toString().reversed().let { str ->
                        str + "=".repeat((4 - str.length % 4) % 4)
                    }.let { Base64.decode(it).decodeToString() }
                val entries: List<String> = decoded.split(";")
                val keyValuePairs = mutableMapOf<String, String>()
                // Pieces with no '=' are skipped, and a repeated key keeps its last value.
                for (pair in entries) {
                    if ("=" in pair) {
                        val parts = pair.split("=", limit = 2)
                        keyValuePairs[parts[0]] = parts[1]
                    }
                }
                details = keyValuePairs
            } else{details=transactionDetails["additional_data"] as Map<String, Any>}

            val transactionType = transactionDetails["transaction_type"]

             // Only tr_out and tr_rec are recognised; any other type shows "Unknown" for person
             // and reason and falls to the notice in the last when branch. For the two known
             // types, the cast throws if the decoded details lack the needed key.
             val person = when (transactionType) {
                 "tr_out" -> details["receiver"] as String
                 "tr_rec" -> details["sender"] as String
                 else -> "Unknown"
             }
             val reason = when (transactionType) {
                 "tr_out" -> details["reason"] as String
                 "tr_rec" -> details["reason"] as String
                 else -> "Unknown"
             }

            Column(modifier = Modifier.fillMaxWidth()) {
                Spacer(modifier = Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Image(
                        painter = painterResource(R.drawable.exchange),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))

                    Column {
                        Text(
                            text = "${transactionDetails["date"] as String}",
                            color = Color.Black,
                            fontSize = 8.sp,
                            fontFamily = font
                        )
                        Text(
                            text = "${person}, ${reason}",
                            color = Color.Black,
                            fontSize = 14.sp,
                            fontFamily = font
                        )
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
                // Unlike the list screen, the amount here carries the PLN suffix. amount must be a
                // String for the cast.
                Text(
                    text = "${transactionDetails["amount"] as String} PLN",
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font
                )
                Spacer(modifier = Modifier.height(4.dp))
                RoundedDivider(thickness = 2.dp)

                // Outgoing transfers show the receiver account from sent_to and the user's own
                // account as sender. Incoming ones put the own account on the receiving side and
                // take the sender account from received_from.
                when (transactionType) {
                    "tr_out" -> {
                        val receiverAccount = details["sent_to"] as String
                        val ownAccount = transactionDetails["account_number"] as String
                        AppCardEntry(context, "Transaction title", "$reason")
                        AppCardEntry(context, "Receiving account number","$receiverAccount", copyable = true)
                        AppCardEntry(context,"Receiver","$person")
                        // The 6dp spacing before the divider is tighter than the 10dp default
                        // between entries; the true makes the account number copyable.
                        AppCardEntry(context,"Sender account number","$ownAccount",6.dp, true)
                        AppCardEntry(context,"Sender","$fullName")
                        RoundedDivider(thickness = 1.dp)
                        Spacer(modifier = Modifier.height(4.dp))
                        AppCardEntry(context,"Transaction type","Internal outgoing money transfer",6.dp)
                        RoundedDivider(thickness = 1.dp)
                        Spacer(modifier = Modifier.height(4.dp))

                    }
                    "tr_rec" -> {
                        val senderAccount = details["received_from"] as String
                        val ownAccount = transactionDetails["account_number"] as String
                        AppCardEntry(context, "Transaction title", "$reason")
                        AppCardEntry(context, "Receiving account number","$ownAccount", copyable=true)
                        AppCardEntry(context,"Receiver","$fullName")
                        AppCardEntry(context,"Sender account number","$senderAccount",6.dp, true)
                        RoundedDivider(thickness = 1.dp)
                        Spacer(modifier = Modifier.height(4.dp))
                        AppCardEntry(context,"Transaction type","Internal incoming money transfer",6.dp)
                        RoundedDivider(thickness = 1.dp)
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                    else -> {
                        // Notice block for unrecognised types, ending with the raw type value.
                        Text(text = "It seems like your transaction type isn't present here.", fontSize=26.sp, fontFamily = font)
                        Text(text = "Please report this mistake by emailing us at help@mail.example", fontSize=24.sp, fontFamily = font)
                        Text(text = "Transaction type ID: ${transactionType}", fontFamily = font)
                    }
                }
            }
        }
    }
}

/**
 * Draws a small label over a bold value, then a spacer of the given height. A copyable value sits
 * in a transparent, zero-padding button that copies it with the label as clip title. Both forms
 * use the same text style, so they look alike.
 */
@Composable
private fun AppCardEntry(context: Context, label: String, value: String, spacing: Dp = 10.dp, copyable: Boolean = false) {
    Text(text = label, color = Color.Black, fontSize = 10.sp, fontFamily = font)
    Spacer(modifier = Modifier.height(1.dp))
    if (copyable) {
        Button(onClick = {copyToClipboard(context, label, value)}, shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(0.dp), modifier = Modifier.heightIn(min = 1.dp).wrapContentSize().wrapContentHeight().defaultMinSize(minHeight = 1.dp).padding(0.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0))) { Text(text=value, color=Color.Black, fontSize=14.sp, fontWeight=FontWeight.Bold, fontFamily = font)}} else {Text(text=value, color=Color.Black, fontSize=14.sp, fontWeight=FontWeight.Bold, fontFamily = font) }
    Spacer(modifier = Modifier.height(spacing))
}

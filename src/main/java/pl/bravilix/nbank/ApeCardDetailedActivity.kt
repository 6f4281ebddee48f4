/*
 * Shows one bank card's details and lets the user reveal its full number and CVC after entering a
 * PIN. The activity parses the card, passed as JSON in the "details" intent extra, into file-level
 * state. The composables read that state, and the network call in showcaseData overwrites it.
 * Because the state lives at file level, it outlasts any single activity instance. The show/hide
 * button opens a PIN dialog, and the entered PIN is posted with the card's last four characters. A
 * successful reply swaps the masked values for the full ones, and hiding restores them from
 * cardDetails, which the reveal never changes.
 */
package pl.bravilix.nbank

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Back action for the top bar. onCreate points it at finish(), and the sample-data path replaces
 * it with a no-op, so it must be assigned before AppCard composes.
 */
private lateinit var fin:()->Unit
/**
 * Card fields as first received. Reads expect string values under "card_number" and "cvc", and the
 * casts throw if either is missing or not a string. Hiding the data restores the display from
 * here.
 */
lateinit var cardDetails:Map<String, Any>
/**
 * Number and CVC currently displayed. They start as the masked values and hold the full ones after
 * a successful reveal.
 */
val maskedCardNumber= mutableStateOf("")
val maskedCVC= mutableStateOf("")
/**
 * True while the PIN dialog is shown.
 */
private val pinPrompt= mutableStateOf(false)
/**
 * Controls the loading dialog. showcaseData clears it once a reply is parsed, and the callback
 * given to requestFailed clears it as well.
 */
private val pinLoading= mutableStateOf(false)
/**
 * The label doubles as the reveal state. AppCard compares it with "Show card data" to decide
 * whether the button asks for the PIN or hides the data, so this text and the one set after a
 * reveal must agree with that comparison.
 */
private val hideBtnName= mutableStateOf("Show card data")
private val hideBtnImage= mutableStateOf(R.drawable.eye)

class ApeCardDetailedActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captures this instance, so the top bar's back action closes this activity.
        fin = { finish() }
        // The card as the list shows it: number and CVC stay masked until the PIN reveals them.
        cardDetails = jacksonObjectMapper().readValue(intent.getStringExtra("details")!!)
        maskedCVC.value = cardDetails["cvc"] as String
        maskedCardNumber.value = cardDetails["card_number"] as String
        showScreen { NoroBankScreen() }
    }
}

@Composable
private fun NoroBankScreen() {

    // Without user data the screen fills itself with a sample card and a no-op back action, so it
    // can render on its own. This overrides whatever onCreate stored.
    if(userdata == null) {
        fin = {}
        cardDetails = mapOf(
            "card_number" to "1234 5678 9012 3456",
            "cvc" to "123",
            "expiry" to "01/1970",
            "card_name" to "Example card"
        )
        maskedCVC.value = cardDetails["cvc"] as String
        maskedCardNumber.value = cardDetails["card_number"] as String
    }
    // Background Gradient
    val gradient = Brush.horizontalGradient(
        listOf(Color(0xFF394555), Color(0xFF181F28))
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}

/**
 * Puts the text on the system clipboard as plain text under the given label. If no
 * ClipboardManager is returned, nothing happens.
 */
private fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard: ClipboardManager? = context.getSystemService(ClipboardManager::class.java)
    val clip: ClipData = ClipData.newPlainText(label, text)
    clipboard?.setPrimaryClip(clip)
}

/**
 * Requests the full card data for the entered PIN and applies the outcome to the shared state. It
 * runs on the main dispatcher, so state writes and toasts happen on the UI thread. The element
 * built by requestFailed is added to the coroutine context with a callback that clears pinLoading.
 */
private fun showcaseData(ctx:Context,userpin:String){
        GlobalScope.launch(Dispatchers.Main + requestFailed(ctx) { pinLoading.value = false }) {
        // A new client is created per request and closed once the body is read.
        val client = HttpClient()
        val apiUrl = "https://api.bank.example/nbank/mobileapi/v1/apekaner/cards/get-full"
        // Only the last four characters of the stored card number go with the PIN; for "1234 5678
        // 9012 3456" that is "3456". A number shorter than four characters makes substring throw.
        val mapper = jacksonObjectMapper()
        // Serialized by the mapper so the PIN cannot break out of the JSON string
        val payload = mapper.writeValueAsString(mapOf("userpin" to userpin, "last4digits" to cardDetails["card_number"].toString().substring(cardDetails["card_number"].toString().length-4,cardDetails["card_number"].toString().length)))
        val response = client.request(apiUrl) {
            setBody(payload)
            headers {
                append(HttpHeaders.ContentType, "application/json")
            }
            method = HttpMethod.Post
        }
        // The body is read as text and parsed with Jackson below, so the client needs no content
        // negotiation.
        val responseBody = response.call.body<String>()
        client.close()
        val responseMap = mapper.readValue<Map<String, Any>>(responseBody)
        val message = responseMap["Message"]
        // Cleared before branching, so every parsed reply, success or not, removes the loading
        // dialog.
        pinLoading.value = false
        // Jackson reads small JSON integers as Int, so comparing the Any value with 200 matches a
        // numeric 200 but not the string "200".
        if (responseMap["EmersollyResponseCode"] == 200) {
            // On success the full values replace the masked ones, the prompt closes and the button
            // switches to its hide form. cardDetails is left unchanged so hiding can restore the
            // masked values.
            val receivedData = responseMap["data"] as Map<String, Any>
            maskedCardNumber.value = receivedData["card_number"] as String
            maskedCVC.value = receivedData["cvc"] as String
            pinPrompt.value = false
            hideBtnImage.value = R.drawable.eye_crossed
            hideBtnName.value = "Hide card data"
        } else if (responseMap["aprc"] == 403766 || responseMap["aprc"] == 401766) {
            startFresh(ctx)
        } else if (responseMap["aprc"] == 401403 || responseMap["aprc"] == 403403) {
            Toast.makeText(ctx, "Session expired.", Toast.LENGTH_SHORT).show()
            startFresh(ctx)
        } else {
            // Any other reply shows the server's Message text, or "null" if that key is absent.
            Toast.makeText(ctx, message.toString(), Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Builds the card view: a dark panel with number, CVC and owner name, then four action buttons, of
 * which only the first does more than show a toast. Below come the owner and BAN entries, and the
 * PIN and loading dialogs are layered after the card.
 */
@Composable
private fun AppCard() {
    val context= LocalContext.current

    // Label with its value below, optionally as a button that copies the value
    @Composable
    fun entry(ctx:Context,label: String, value: String, spacerheight: Dp = 10.dp,clipboard: Boolean= false) {
        Text(label, color = Color.Black,fontSize = 10.sp, fontFamily= font)
        // Spacers appear only in plain mode. In clipboard mode the button's own height separates
        // entries, and spacerheight is ignored.
        if(!clipboard)Spacer(modifier = Modifier.height(1.dp))
        if(clipboard){
            // A transparent button with zero padding makes the value look like plain text, yet it
            // copies the value on tap, using the entry's label as the clip label.
            Button(onClick = {
                copyToClipboard(ctx,label,value)
            },modifier = Modifier.defaultMinSize(minWidth = ButtonDefaults.MinWidth, minHeight = 1.dp),shape= RoundedCornerShape(12.dp),colors = ButtonDefaults.buttonColors(containerColor = Color(0x00000000)),contentPadding = PaddingValues(0.dp)){
                Text(value, color = Color.Black,fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily= font)
            }
        }else{
            Text(value, color = Color.Black,fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily= font)
        }
        if(!clipboard)Spacer(modifier = Modifier.height(spacerheight))
    }

    // Delegating to the file-level states means assignments here, as in the hide branch, write
    // straight through to the shared values that showcaseData also sets.
    var cardNumber by maskedCardNumber
    var cvc by maskedCVC
    var name by remember { pl.bravilix.nbank.nem }
    val family = surnam.value.toString()
    val uname = "$name $family"
    var pinprompt by pinPrompt
    var pinloading by pinLoading
    var hidebtnname by hideBtnName
    var hidebtnimage by hideBtnImage
    // Reassigned on every composition from userdata. The cast throws if "account_number" is
    // missing or not a string.
    var associatedBan by remember { mutableStateOf("")}
    if(userdata == null){
        associatedBan = "NB 0000 1234 1234 0000"
    }else{
        associatedBan = userdata?.get("account_number") as String
    }
    // The new card
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF748CAB))
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
    ) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Card info
            bktopbar("Card details", fin)
            RoundedDivider()
            Spacer(modifier = Modifier.height(8.dp))
            // The inner panel takes a quarter of the available height.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.25f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xBF000000))
                    .padding(8.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0x00000000))
            ) {
                Text(cardNumber, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = font)
                Text(cvc, color = Color.White, fontSize = 14.sp, fontFamily = font)
                Text(uname, color = Color.White, fontSize = 14.sp, fontFamily = font)
            }

            Spacer(modifier = Modifier.height(8.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                val textSize=10.sp
                val imageSize = 24.dp
                val btnImgClr = Color(0xFF2B71C9)
                // Card buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    @Composable
                    fun buttonConstructor(text: String, image: Int,onClick:(()->Unit)) {
                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Button(
                                onClick = onClick,
                                modifier = Modifier
                                    .defaultMinSize(minHeight = 1.dp)
                                    .size(48.dp),
                                shape= RoundedCornerShape(100.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000)),
                                contentPadding = PaddingValues(0.dp,0.dp)
                            ) {
                                Image(painter = painterResource(id = image), contentDescription = null, modifier = Modifier.size(imageSize), colorFilter = ColorFilter.tint(btnImgClr))
                            }
                            Text(text, color = Color.Black,fontSize = textSize, fontFamily= font)
                        }
                    }

                    // Toggle. In show mode it only opens the PIN prompt, and the reveal itself
                    // happens in showcaseData. In hide mode it restores the masked values from
                    // cardDetails and resets the icon and label.
                    buttonConstructor(hidebtnname, hidebtnimage) {
                        if (hidebtnname == "Show card data") {
                            pinprompt = true
                        } else {
                            cvc = cardDetails["cvc"] as String
                            cardNumber = cardDetails["card_number"] as String
                            hidebtnimage = R.drawable.eye
                            hidebtnname = "Show card data"
                        }
                    }
                    buttonConstructor("Change card PIN", R.drawable.password) { Toast.makeText(context, "Not available yet.", Toast.LENGTH_SHORT).show() }
                    buttonConstructor("Card block", R.drawable.cross_circle) { Toast.makeText(context, "Not available yet.", Toast.LENGTH_SHORT).show() }
                    buttonConstructor("Change limits", R.drawable.usd_circle) { Toast.makeText(context, "Not available yet.", Toast.LENGTH_SHORT).show() }
                }

                Spacer(modifier = Modifier.height(8.dp))
                RoundedDivider()
                Spacer(modifier = Modifier.height(8.dp))
                entry(context,"Card owner", uname)
                entry(context,"Associated BAN", associatedBan)

            }
        }
    }
    // PIN input prompt box when buttons are clicked
    if (pinprompt) {
        // Dismissing closes the prompt. Confirming passes the entered PIN to showcaseData, which
        // closes the prompt itself only on success.
        PINDialog(context, true, { pinprompt = false }, { userpin -> showcaseData(context,userpin) }, "Are you sure you want to show the card data?",true)
    }
    // Loading
    if (pinloading) {
        // The dialog's dismiss action is a no-op, so it stays until pinLoading is cleared.
        loadingDialog(true,"Revealing card data...", {})
    }
}

/*
 * Runs the second step of linking an NFC card: a second tap of the same card leads through a
 * naming dialog and a PIN dialog to a POST that registers the card. Top-level mutable states are
 * shared by three parties. The activity writes the tint and card-name states when a card is
 * tapped. The composables read them to colour four progress pills and to choose which dialog is
 * open. configureCard raises and lowers the loading flag and clears pendingCardId on success. The
 * needed order is matching tap, name entry, PIN confirmation, request, then response handling.
 */
package pl.bravilix.nbank

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * Colours of the four progress pills, left to right; all start black. Only tintState2 and
 * tintState3 are written in this file, by onCard.
 */
var tintState0 = mutableStateOf(Color.Black)
var tintState1 = mutableStateOf(Color.Black)
var tintState2 = mutableStateOf(Color.Black)
var tintState3 = mutableStateOf(Color.Black)

/**
 * Colour written to the last two pills when the tapped card matches pendingCardId.
 */
var linkedTint = Color.Blue
var idleTint = Color.Black
/**
 * Colour written to the last two pills when a different card is tapped.
 */
var errorTint = Color.Red

/**
 * While true, AppCard shows the loading dialog; configureCard sets it and clears it.
 */
private val loadingUploading = mutableStateOf(false)
/**
 * Id of the card tapped first; onCard compares every tap against it by exact string equality, and
 * configureCard sends it and clears it to an empty string on success.
 */
var pendingCardId = mutableStateOf("")
/**
 * Doubles as a dialog switch: the value "con" opens the naming dialog, and after confirmation it
 * holds the chosen name that configureCard sends.
 */
var cardName = mutableStateOf("")

/**
 * Sends the card id, the entered PIN and the chosen name; the loading flag is raised here and
 * lowered once a response has been parsed, or when the request fails.
 */
private fun configureCard(ctx: Context, PIN: String, cname: String) {
    // The card id is read from pendingCardId, which is cleared only after a successful
    // registration, so a failed attempt can be retried with the same card.
    val cardid = pendingCardId.value
    // Raised before the coroutine starts so the loading dialog appears on the next recomposition,
    // before any network work.
    loadingUploading.value = true
    // A new client per call; it is closed in invokeOnCompletion, which runs whether the coroutine
    // succeeds, fails or is cancelled.
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    // Serialised on the caller's thread before launch. Example: card "A1", PIN "1234", name "Main"
    // gives {"cardid":"A1","pin":"1234","cname":"Main"}, in insertion order.
    val body = mapper.writeValueAsString(mapOf("cardid" to cardid, "pin" to PIN, "cname" to cname))

    // Runs on the main dispatcher so the state writes and toasts below happen on the UI thread,
    // while the Ktor calls suspend. The element from requestFailed joins the context, and the
    // lambda passed to it lowers the loading flag.
    GlobalScope.launch(Dispatchers.Main + requestFailed(ctx) { loadingUploading.value = false }) {
        // prepareRequest only builds the statement; nothing is sent until execute() below.
        val response: HttpStatement = client.prepareRequest {
            url("https://api.bank.example/nbank/mobileapi/v1/apekaner/configure_card")
            headers {
                // Both header values are read inside the coroutine, at the moment the request is
                // built, not when configureCard is called.
                append("X-NBICC", htpiccode())
                append("Authorization", "$UTkn")
            }
            setBody(body)
            method = HttpMethod.Post
        }

        // Reads the whole response body as text, whatever the status code; the outcome is decided
        // from the JSON fields below, not from the HTTP status.
        val responseText: String = response.execute().body()

        // The body must be a JSON object; readValue throws on anything else, and the coroutine
        // then ends through the failure path with the loading flag handled there.
        val responseData: Map<String, Any> = mapper.readValue(responseText)
        // A missing Message field leaves msg null, and the string template in the toast then shows
        // the text null.
        val msg = responseData["Message"]

        // Lowered before either branch so the loading dialog closes before the toast appears or
        // startFresh runs.
        loadingUploading.value = false

        // Compared by equals against an Int, so this matches only when Jackson reads the field as
        // the integer 200; the string "200" or 200.0 takes the else branch.
        if (responseData["EmersollyResponseCode"] == 200) {
            // Cleared before startFresh, so a later tap cannot match the card that has just been
            // registered.
            pendingCardId.value = ""
            Toast.makeText(ctx, "Card registered successfully.", Toast.LENGTH_SHORT).show()
            startFresh(ctx)
        } else {
            // For this exact code the flow also restarts through startFresh. For every other
            // non-200 code only the message is shown, and pendingCardId is kept so the PIN can be
            // retried.
            if (responseData["aprc"] == 403766) {
                startFresh(ctx)
            }
            Toast.makeText(ctx, "$msg", Toast.LENGTH_LONG).show()
        }
    }.invokeOnCompletion { client.close() }
}

/**
 * Step 2 of linking: the same card tapped again opens the naming dialog; another card is refused.
 */
class ApekanerCardLink2Activity : CardLinkStep() {
    /**
     * The whole screen is the composable tree below; the dialogs depend only on the top-level
     * states and on AppCard's local pinEntryDialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showScreen { NoroBankScreen() }
    }

    /**
     * Example: with pendingCardId "04A1", a tap of "04A1" turns pills three and four blue and sets
     * cardName to "con", which opens the naming dialog. A tap of "0B22" turns them red, shows the
     * toast and leaves cardName unchanged.
     */
    override fun onCard(cardId: String) {
        if (cardId == pendingCardId.value) {
            tintState2.value = linkedTint
            tintState3.value = linkedTint
            cardName.value = "con"
        } else {
            tintState2.value = errorTint
            tintState3.value = errorTint
            Toast.makeText(this, "This is not the card you tapped first.", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Full-screen dark gradient that centres the card. The background comes before padding, so the
 * gradient fills the whole screen while the content is inset by 16 dp and kept clear of the
 * navigation bar.
 */
@Composable
private fun NoroBankScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xff394555),
                        Color(0xff181f28)
                    )
                )
            )
            .padding(16.dp)
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) { AppCard() }
}

@Composable
private fun AppCard() {
    // Captured from composition and passed to configureCard and PINDialog, which need it for
    // toasts and startFresh.
    val ctx = LocalContext.current
    // Both remembered values are the top-level state objects, so changes made in configureCard or
    // elsewhere recompose this screen.
    val cloadingUploading = remember { loadingUploading }
    val ccardName = remember { cardName }
    // Local and remembered: it survives recomposition but resets to false if AppCard leaves the
    // composition.
    val pinEntryDialog = remember { mutableStateOf(false) }

    // The body of the card comes from the shared lambda held in the object at the end of the file.
    Card(
        modifier = Modifier
            .fillMaxWidth(1.0f)
            .fillMaxHeight(1.0f)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF748cab))
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748cab)),
        content = ComposableSingletonsApekanerCardLink2ActivityKt.`lambda-1`
    )

    // Naming dialog. Dismissing sets the name to an empty string, which closes it. Confirming
    // stores the typed name and opens the PIN dialog; because the name is no longer "con", the
    // naming dialog then drops out on recomposition.
    if(ccardName.value == "con") {
    inputDialog(
        true,
        { ccardName.value = "" },
        { inpt ->
            ccardName.value = inpt
            pinEntryDialog.value = true
        },
        "Card name",
        titleText = "How would you like to name your card?",
    )
    }

    if(pinEntryDialog.value) {
        PINDialog(
            ctx,
            true,
            { pinEntryDialog.value = false },
            {
                // The name is read when the PIN is confirmed, so it is the value stored by the
                // naming dialog.
                configureCard(ctx, it, ccardName.value)
            },
            "Are you sure you want to link this card with your account?",
            true,
        )
    }

    // The loading dialog stays up for as long as configureCard keeps the flag raised; its dismiss
    // lambda lowers the same top-level flag.
    if(cloadingUploading.value) {
        loadingDialog(
            true,
            "Configuring your card, please wait...",
            { cloadingUploading.value = false },
        )
    }
}

/**
 * Holds the card's column content as a single top-level lambda instance that AppCard passes to
 * Card on every composition.
 */
public object ComposableSingletonsApekanerCardLink2ActivityKt {
  internal val `lambda-1`: @Composable ColumnScope.() -> Unit = {
            Column(
                  modifier = Modifier.padding(16.dp).fillMaxWidth(),
                  horizontalAlignment = Alignment.CenterHorizontally
                  ) {
                  // Progress row of four fixed-size pills spread with SpaceAround. The two on the
                  // right reflect the outcome of this step's tap.
                  LazyRow(
                        modifier = Modifier.fillMaxWidth(1.0f).height(52.dp),
                        reverseLayout = false,
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                        ) {
                        // Reads and writes of tint0 to tint3 go through the states tintState0 to tintState3. Each
                        // pill shows whatever its delegate yields when that item is composed;
                        // assigning one of these locals writes back through its delegate.
                        var tint0 by tintState0
                        var tint1 by tintState1
                        var tint2 by tintState2
                        var tint3 by tintState3
                        // Shared by all four pills: each is 64 by 6 dp, with the same rounded
                        // shape used for its background and its clip.
                        val cornerRadius = 24.dp
                        val initWidth : Dp = 64.dp
                        val initHeight : Dp = 6.dp
                        
                                            // Items carry no key, so they are told apart by
                                            // position. With reverseLayout false, the tint0 pill is
                                            // leftmost and tint3 is rightmost.
                                            item(
                                                  key = null,
                                            
                                                  contentType = null,
                                                  content = {
                                                        Box(
                                                              modifier = Modifier.background(
                                                                            tint0
                                                                            , RoundedCornerShape(cornerRadius)
                                                                            ).clip(RoundedCornerShape(cornerRadius)).width(initWidth).height(initHeight)
                                                              )
                                                  }
                                                  )
                                            

                                            // Second pill, coloured from tintState1.
                                            item(
                                                  key = null,
                                            
                                                  contentType = null,
                                                  content = {
                                                        Box(
                                                              modifier = Modifier.background(
                                                                            tint1
                                                                            , RoundedCornerShape(cornerRadius)
                                                                            ).clip(RoundedCornerShape(cornerRadius)).width(initWidth).height(initHeight)
                                                              )
                                                  }
                                                  )
                                            

                                            // Third pill, coloured from tintState2, which onCard
                                            // sets to blue or red.
                                            item(
                                                  key = null,
                                            
                                                  contentType = null,
                                                  content = {
                                                        Box(
                                                              modifier = Modifier.background(
                                                                            tint2
                                                                            , RoundedCornerShape(cornerRadius)
                                                                            ).clip(RoundedCornerShape(cornerRadius)).width(initWidth).height(initHeight)
                                                              )
                                                  }
                                                  )
                                            

                                            // Fourth pill, coloured from tintState3 and always set
                                            // together with the third.
                                            item(
                                                  key = null,
                                            
                                                  contentType = null,
                                                  content = {
                                                        Box(
                                                              modifier = Modifier.background(
                                                                            tint3
                                                                            , RoundedCornerShape(cornerRadius)
                                                                            ).clip(RoundedCornerShape(cornerRadius)).width(initWidth).height(initHeight)
                                                              )
                                                  }
                                                  )
                                            
                                            }
                  // Static text below the row; font and RoundedDivider come from elsewhere in the
                  // program.
                  Spacer(modifier = Modifier.height(16.dp))
                  Text(
                        text = "Step 2/2",
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  Spacer(modifier = Modifier.height(32.dp))
                  Text(
                        text = "Link your NFC card to your account with Apekaner",
                        color = Color.Black,
                        fontSize = 24.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  Spacer(modifier = Modifier.height(8.dp))
                  Text(
                        text = "You are now linking your NFC card to your account with Apekaner to allow your account to perform card payment.",
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  Spacer(modifier = Modifier.height(8.dp))
                  RoundedDivider(
                        thickness = 8.dp
                        )
                  Spacer(modifier = Modifier.height(8.dp))
                  // Matches the rule in onCard: only a tap of the same card id moves the flow on
                  // to naming.
                  Text(
                        text = "To continue the linking, tap your NFC card once again on the back of your phone.",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  Spacer(modifier = Modifier.height(8.dp))
                  Text(
                        text = "Only your card ID will be saved, your card data will NOT be saved, regardless if there is any data on the card.",
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  Spacer(modifier = Modifier.height(8.dp))
                  // A different card only turns the last two pills red; pendingCardId is
                  // unchanged, so the right card can still be tapped afterwards.
                  Text(
                        text = "To complete the linking successfully, you have to scan the same card once again. Else, you won't be able to continue.",
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  }
      }
}

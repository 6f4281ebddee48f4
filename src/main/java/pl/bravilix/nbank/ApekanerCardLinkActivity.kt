/*
 * Runs the first step of linking an NFC card. CardLinkStep turns taps into hex ids, and
 * ApekanerCardLinkActivity reacts to the first one. While a step is resumed, foreground dispatch
 * routes any discovered tag back to the same activity, and onNewIntent converts the tag's id bytes
 * to a string before calling onCard. The screen draws four bar colours held in tintState0 to
 * tintState3: onCreate resets them to idleTint, and onCard sets part of them to linkedTint before
 * handing over to ApekanerCardLink2Activity.
 */
package pl.bravilix.nbank

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.graphics.Brush
import androidx.fragment.app.FragmentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A card-linking step: while it is in front, a tapped NFC card is delivered to it as Android's tag
 * dispatch does, an intent carrying the tag id (NfcAdapter.EXTRA_ID).
 */
abstract class CardLinkStep : FragmentActivity() {
    /**
     * Called on the main thread from onNewIntent with the tag id as uppercase hex, two characters
     * per byte; subclasses decide what a tap means.
     */
    abstract fun onCard(cardId: String)

    override fun onResume() {
        super.onResume()
        // The pending intent targets this same class with FLAG_ACTIVITY_SINGLE_TOP, so a tag
        // tapped while this step is in front reaches the running instance through onNewIntent
        // instead of creating a new one.
        val tags = PendingIntent.getActivity(
            this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE
        )
        // With null filters and tech lists, every discovered tag is dispatched here; on a device
        // without NFC the adapter is null and nothing is registered, so the step just waits.
        NfcAdapter.getDefaultAdapter(this)?.enableForegroundDispatch(this, tags, null, null)
    }

    override fun onPause() {
        super.onPause()
        // Dispatch is enabled only between onResume and onPause, so tags tapped while another
        // screen is in front are not sent to this step.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without a tag id is ignored, and onCard is not called.
        val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: return
        // Each byte is formatted as two hex digits with its value read unsigned, so an id of bytes
        // 0x04, 0xA1, 0x5C becomes "04A15C"; an empty id gives an empty string.
        onCard(id.joinToString("") { "%02X".format(it) })
    }
}

/**
 * Step 1 of linking: the first tap keeps the card id and goes on to step 2.
 */
class ApekanerCardLinkActivity : CardLinkStep() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All four bars are reset each time step 1 is created, so colours left by an earlier
        // linking pass do not show.
        listOf(tintState0, tintState1, tintState2, tintState3).forEach { it.value = idleTint }
        showScreen { NoroBankScreen() }
    }

    override fun onCard(cardId: String) {
        // The id is stored and the first two of the four bars are set to linkedTint before step 2
        // is started, so that state is already in place when step 2 appears.
        pendingCardId.value = cardId
        tintState0.value = linkedTint
        tintState1.value = linkedTint
        startActivity(Intent(this, ApekanerCardLink2Activity::class.java))
        // Finishing removes step 1 from the back stack, so Back in step 2 does not return here,
        // and this step's NFC dispatch ends with its onPause.
        finish()
    }
}

@Composable
private fun NoroBankScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(0xff394555), Color(0xff181f28))))
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The card fills the box inside its 16 dp padding; its content is the lambda held in the
        // object below.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF748cab)),
            content = ComposableSingletonsApekanerCardLinkActivityKt.`lambda-1`
        )
    }
}

object ComposableSingletonsApekanerCardLinkActivityKt {
    /**
     * Lays out, top to bottom, the row of progress bars, the step label and the instructions;
     * every text uses the shared font.
     */
    internal var `lambda-1`: @Composable ColumnScope.() -> Unit = {
            Column(
                Modifier
                    .padding(16.dp)
                    .fillMaxWidth(), Arrangement.Top, Alignment.CenterHorizontally) {

                // A row 52 dp high spreads the four rounded 64 by 6 dp bars evenly across the
                // width and centres them vertically.
                LazyRow(modifier = Modifier.fillMaxWidth().height(52.dp), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
                    val cornerRadius = 24.dp
                    val initWidth = 64.dp
                    val initHeight = 6.dp

                    // The four items differ only in colour, taken from tintState0 to tintState3 in order, so their
                    // order here decides which bar shows which value.
                    item {
                        Box(
                            Modifier
                                .background(tintState0.value, RoundedCornerShape(cornerRadius))
                                .clip(RoundedCornerShape(cornerRadius))
                                .width(initWidth)
                                .height(initHeight)
                        )
                    }
                    item {
                        Box(
                            Modifier
                                .background(tintState1.value, RoundedCornerShape(cornerRadius))
                                .clip(RoundedCornerShape(cornerRadius))
                                .width(initWidth)
                                .height(initHeight)
                        )
                    }
                    item {
                        Box(
                            Modifier
                                .background(tintState2.value, RoundedCornerShape(cornerRadius))
                                .clip(RoundedCornerShape(cornerRadius))
                                .width(initWidth)
                                .height(initHeight)
                        )
                    }
                    item {
                        Box(
                            Modifier
                                .background(tintState3.value, RoundedCornerShape(cornerRadius))
                                .clip(RoundedCornerShape(cornerRadius))
                                .width(initWidth)
                                .height(initHeight)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                Text("Step 1/2", color = Color.Black, fontSize = 14.sp, fontFamily = font, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(32.dp))
                Text("Link your NFC card to your account with Apekaner", color = Color.Black, fontSize = 24.sp, fontFamily = font, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(8.dp))
                Text("You will now be linking your NFC card to your account with Apekaner to allow your account to perform card payment.", color = Color.Black, fontSize = 14.sp, fontFamily = font, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(8.dp))
                RoundedDivider(thickness = 8.dp)
                Spacer(modifier = Modifier.height(8.dp))
                // This prompt matches onNewIntent: any tag tapped while this screen is in front is
                // taken as the card.
                Text("To start the linking, tap your desired NFC card on the back of your phone.", color = Color.Black, fontSize = 16.sp, fontFamily = font, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(8.dp))
                Text("Only your card ID will be saved, your card data will NOT be saved, regardless if there is any data on the card.", color = Color.Black, fontSize = 12.sp, fontFamily = font, textAlign = TextAlign.Center)
            }
    }
}

package pl.bravilix.nbank

import android.content.Context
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

var tintState0 = mutableStateOf(Color.Black)
var tintState1 = mutableStateOf(Color.Black)
var tintState2 = mutableStateOf(Color.Black)
var tintState3 = mutableStateOf(Color.Black)

var clr = Color.Blue
var bclr = Color.Black
var rclr = Color.Red

private val loadingUploading = mutableStateOf(false)
var pinUploading = mutableStateOf("")
var cardName = mutableStateOf("")

/**
 * Sends the card id, the entered PIN and the chosen name; the loading flag is raised here and
 * lowered once a response has been parsed.
 */
private fun conConf(ctx: Context, PIN: String, cname: String) {
    // The card id is read from pinUploading, which is cleared only after a successful
    // registration, so a failed attempt can be retried with the same card.
    val cardid = pinUploading.value
    loadingUploading.value = true
    val client = HttpClient()
    val j = jacksonObjectMapper()
    val body = j.writeValueAsString(mapOf("cardid" to cardid, "pin" to PIN, "cname" to cname))

    // Runs on the main dispatcher because it writes Compose state and shows Toasts.
    GlobalScope.launch(Dispatchers.Main) {
        val response: HttpStatement = client.prepareRequest {
            url("https://api.bank.example/nbank/mobileapi/v1/apekaner/configure_card")
            headers {
                append("X-NBICC", htpiccode())
                append("Authorization", "$UTkn")
            }
            setBody(body)
            method = HttpMethod.Post
        }

        val respondBodyAsText: String = response.execute().body()

        val walletData: Map<String, Any> = j.readValue(respondBodyAsText)
        val msg = walletData["Message"]

        loadingUploading.value = false

        // Jackson reads integral JSON numbers that fit in an Int as Int, so this equality with an
        // Int literal can match.
        if (walletData["EmersollyResponseCode"] == 200) {
            pinUploading.value = ""
            Toast.makeText(ctx, "Card registered successfully.", Toast.LENGTH_SHORT).show()
            startFresh(ctx)
        } else {
            // This code also restarts the flow, and the server message is still shown afterwards.
            if (walletData["aprc"] == 403766) {
                startFresh(ctx)
            }
            Toast.makeText(ctx, "$msg", Toast.LENGTH_LONG).show()
        }
    }
}

@Composable
fun NoroBankScreen() {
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
    val ctx = LocalContext.current
    // Both remembered values are the top-level state objects, so changes made in conConf or
    // elsewhere recompose this screen.
    val cloadingUploading = remember { loadingUploading }
    val ccardName = remember { cardName }
    val pinEntryDialog = remember { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .fillMaxWidth(1.0f)
            .fillMaxHeight(1.0f)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF748cab))
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748cab)),
        content = {

        }
    )

    // The value "con" opens the naming dialog; dismissing it clears the value, and confirming
    // replaces it with the typed name, which closes this dialog and opens the PIN dialog.
    if(ccardName.value == "con") {
    inputDialog(
        true,
        { ccardName.value = "" },
        { inpt ->
            ccardName.value = inpt
            pinEntryDialog.value = true
        },
        "Card name",
        headertext = "How would you like to name your card?",
    )
    }

    if(pinEntryDialog.value) {
        PINDialog(
            ctx,
            true,
            { pinEntryDialog.value = false },
            {
                // Uses the card name entered in the naming dialog.
                conConf(ctx, it, ccardName.value)
            },
            "Are you sure you want to link this card with your account?",
            true,
        )
    }

    if(cloadingUploading.value) {
        loadingDialog(
            true,
            "Configuring your card, please wait...",
            { cloadingUploading.value = false },
        )
    }
}

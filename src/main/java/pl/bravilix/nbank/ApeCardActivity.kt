/*
 * Shows the user's linked cards and loads that list from a remote endpoint. onCreate starts
 * getCards in a coroutine and passes NoroBankScreen to showScreen, and NoroBankScreen centers
 * AppCard on a gradient background. On success, getCards writes the cards into the file-level
 * cardList state, which AppCard reads, so the grid recomposes whenever the list changes. Tapping
 * an enabled card sends its map as an intent extra to ApeCardDetailedActivity, Reload runs
 * getCards again, and Link Card opens ApekanerCardLinkActivity. The back action given to bktopbar
 * comes from the shared fin lambda.
 */
package pl.bravilix.nbank

import android.os.Bundle
import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope

/**
 * Back action handed to bktopbar. onCreate must assign it before the UI first composes, because
 * reading an unassigned lateinit throws. AppCard may replace it with an empty lambda, and it stays
 * that way until onCreate runs again.
 */
private lateinit var fin: () -> Unit
/**
 * Card list held at file level and shared by every instance of the activity. Each element is one
 * card as a JSON object map. Each new list written by getCards makes AppCard recompose, since
 * AppCard reads this state through delegation.
 */
private val cardList = mutableStateOf<List<Map<String, Any>>>(emptyList())

class ApeCardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before showScreen, so the top bar composed below finds fin already set.
        fin = { finish() }
        // Starts loading on the main dispatcher combined with the context element from
        // requestFailed. The screen is shown right away with whatever cardList holds, which starts
        // as an empty list.
        GlobalScope.launch(Dispatchers.Main + requestFailed(this@ApeCardActivity)) { getCards(this@ApeCardActivity) }
        showScreen { NoroBankScreen() }
    }
}

@Composable
private fun NoroBankScreen(){
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.horizontalGradient(
                    listOf(
                        Color(0xFF394555),
                        Color(0xFF181F28)
                    )
                )
            )
            .padding(16.dp)
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        // NoroBankScreen supplies only the gradient, padding and centering, and all visible
        // content comes from AppCard.
        AppCard()
    }
}

@Composable
private fun AppCard() {
    // Without user data the back action does nothing
    if(userdata==null){
        fin = {}
    }
    val context = LocalContext.current
    // This delegated read subscribes AppCard to cardList, so every assignment in getCards redraws
    // the grid.
    val cards by cardList
    Card(
        modifier = Modifier
            .fillMaxWidth(1f)
            .fillMaxHeight(1f)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF748CAB))
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            bktopbar("ApeCard",fin)
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = {
                        GlobalScope.launch (Dispatchers.Main + requestFailed(context)){
                            getCards(context)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
                ) {
                    Text(
                        "Reload",
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontFamily = font
                    )
                }
                Button(
                    onClick = {
                        context.startActivity(Intent(context, ApekanerCardLinkActivity::class.java))                            },
                    shape = RoundedCornerShape(120.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
                ) {
                    Text(
                        "Link Card",
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontFamily = font
                    )
                }
            }
            RoundedDivider()
            Spacer(modifier = Modifier.height(16.dp))
            LazyVerticalGrid(
                columns = GridCells.Fixed(1),
                contentPadding = PaddingValues(2.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One full-width row per card, because the grid has a single fixed column.
                items(cards.size) { index ->
                    val card = cards[index]
                    Button(
                        onClick = {
                            val intent = Intent(context,ApeCardDetailedActivity::class.java)
                        intent.putExtra("details",ObjectMapper().writeValueAsString(card))
                        context.startActivity(intent)
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .border(
                                2.dp, Color(0xFF000000),
                                shape = RoundedCornerShape(16.dp),
                            )
                            ,
                        shape = RoundedCornerShape(0.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContentColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                                ),
                        enabled = card["disabled"] as Boolean? != true,
                        contentPadding = PaddingValues(16.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Disabled entries show only the raw name and skip the number parsing
                            // below. This means the placeholder, which has no card_number, never
                            // reaches the substring call.
                            if (card["disabled"] as Boolean? == true) {
                                Text(
                                    card["card_name"].toString(),
                                    color = Color.Black,
                                    fontSize = 16.sp,
                                    fontFamily = font
                                )
                            }
                            else{
                                var cardName = card["card_name"].toString()
                                // Names longer than 18 characters become the first 15 plus an
                                // ellipsis, so a 20-character name is shown as 18 characters. A
                                // name of exactly 18 characters is kept whole.
                                if (cardName.length > 18) {
                                    cardName = cardName.substring(0, 15) + "..."
                                }
                                // Spaces are removed so the last four characters are digits of the
                                // number itself. For example, "1234 5678 9012 3456" becomes
                                // "1234567890123456", and the row shows "•••• 3456".
                                val cardNumberString = card["card_number"].toString().replace(" ","")
                                val lastFourDigits = cardNumberString.substring(cardNumberString.length-4, cardNumberString.length)
                                val maskedCardNumber = "•••• $lastFourDigits"

                                Text(
                                    cardName,
                                    color = Color.Black,
                                    fontSize = 16.sp,
                                    fontFamily = font
                                )
                                Text(
                                    maskedCardNumber,
                                    color = Color.Black,
                                    fontSize = 14.sp,
                                    fontFamily = font
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

suspend fun getCards(ctx: Context){
    // A new client is created on every call and closed once the body has been read as a string.
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    val response: HttpResponse = client.request {
        url("https://api.bank.example/nbank/mobileapi/v1/apekaner/cards/get")
        // Both header values come from htpiccode and UTkn at call time, so a Reload sends whatever
        // they hold at that moment.
        headers {
            append("X-NBICC", htpiccode())
            append("Authorization",(UTkn).toString())
        }
        method = HttpMethod.Get

    }
    val responseBody = response.body<String>()
    client.close()
    // Parses the body into a generic map, where nested JSON arrays and objects become lists and
    // maps. The cast to a list of maps below depends on this.
    val responseOfCards: Map<String, Any> = mapper.readValue(responseBody, object : TypeReference<Map<String, Any>>() {})
    responseOfCards["Message"]
    // The equality holds only when the parsed value is the integer 200. Any other number, a
    // string, or a missing key takes the else branch.
    if(responseOfCards["EmersollyResponseCode"]==200){
        cardList.value = responseOfCards["cards"] as List<Map<String,Any>>
    }
    else{
        // These aprc values call startFresh without a message and return, leaving cardList as it
        // was.
        if(responseOfCards["aprc"]==403766 || responseOfCards["aprc"]==401766){
            startFresh(ctx)
            return
        }
        // These aprc values show a short "Session expired." toast before startFresh and also leave
        // cardList unchanged.
        if(responseOfCards["aprc"]==401403 || responseOfCards["aprc"]==403403){
            Toast.makeText(ctx,"Session expired.",Toast.LENGTH_SHORT).show()
            startFresh(ctx)
            return
        }
        // Any other failure replaces the list with a single disabled placeholder entry, which the
        // grid shows as plain text that cannot be tapped.
        cardList.value = listOf(mapOf("card_name" to "No cards present.","disabled" to true))
    }
}

/**
 * Typed as a RowScope composable lambda, which matches the content slot of the Material3 Button,
 * so it can be passed directly as a button body.
 */
val apeCardRefreshLabel:  @Composable RowScope.() -> Unit = { Text(text = "Refresh cards", color = Color(0xFF748CAB), fontSize = 14.sp, fontFamily = font) }

/**
 * Same type and styling as apeCardRefreshLabel, with only the text changed.
 */
val apeCardAddLabel:  @Composable RowScope.() -> Unit = { Text(text = "Add a card", color = Color(0xFF748CAB), fontSize = 14.sp, fontFamily = font) }

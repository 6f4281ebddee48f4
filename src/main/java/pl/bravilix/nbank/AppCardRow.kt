/*
 * Renders one transaction as a card row inside a parent Row, choosing the layout from the
 * "transaction_type" of the entry at index in data. Outgoing entries show the receiver and
 * incoming entries show the sender, each as a shortened name above a clipped reason, with an icon
 * at the start and the amount at the end. The name and reason come from miscData, while data only
 * selects the branch. Any other type renders nothing.
 */
package pl.bravilix.nbank

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

/**
 * The caller must pass an index within data.value, and miscData must hold String values for the
 * keys the chosen branch reads.
 */
@Composable
fun RowScope.AppCardRow(index: Int, miscData: Map<String, Any?>, data: MutableState<out List<Map<String, Any?>>>, amt: Any?, amtSize: Ref.IntRef) {
    // Reading data.value here ties this composable to that state, so replacing the list recomposes
    // the card. A missing key yields null, which falls through to the empty else branch.
    when(data.value[index]["transaction_type"]) {
        "tr_out" -> {
            // The cast throws if "receiver" is absent or not a String.
            val receiver = (miscData["receiver"] as String)
            // This keeps the first word and the initial of the second, so "Alex Smith" becomes
            // "Alex S.". It throws when there is no second word or when the second word is empty,
            // for example with a double space.
            val name = receiver.split(" ")[0] + ' ' + receiver.split(" ")[1][0] + '.'
            // Long reasons are shortened to fit the card
            val reason = (miscData["reason"] as String).let {
                // Reasons of up to 18 characters pass unchanged. A 20-character reason keeps 15
                // characters plus "...", which is 18, so the shown reason is never longer than 18.
                if (it.length > 18) {
                    it.substring(0, 15) + "..."
                } else it
            }
            // Padding comes before height, so the 48dp content sits inside 8dp on each side,
            // giving a 64dp card. SpaceBetween pushes the icon and text group to the start and the
            // amount to the end.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .fillMaxWidth(1f)
                    .background(Color(0))
                    .padding(8.dp)
                    .height(48.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically

            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // At 48dp the icon fills the full inner height of the card.
                    Image(
                        painter = painterResource(id = R.drawable.exchange),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = name,
                            color = Color(0xFF000000),
                            fontSize = 18.sp,
                            fontFamily = font
                        )
                        Text(
                            text = reason,
                            color = Color(0xFF000000),
                            fontSize = 18.sp,
                            fontFamily = font
                        )
                    }
                }
                // The amount is shown through a string template, so a null amount renders as
                // "null". The font size is read from amtSize when this composes, and changing the
                // IntRef does not by itself trigger recomposition.
                Text(
                    text = "$amt",
                    color = Color(0xFF000000),
                    fontSize = amtSize.element.sp,
                    fontFamily = font
                )
            }
        }
        "tr_rec" -> {
            // The incoming branch mirrors the outgoing one but takes the name from "sender", with
            // the same cast and two-word requirements.
            val sender = (miscData["sender"] as String)
            val name = sender.split(" ")[0] + ' ' + sender.split(" ")[1][0] + '.'
            // Long reasons are shortened to fit the card
            val reason = (miscData["reason"] as String).let {
                if (it.length > 18) {
                    it.substring(0, 15) + "..."
                } else it
            }
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .fillMaxWidth(1f)
                    .background(Color(0))
                    .padding(8.dp)
                    .height(48.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically

            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.exchange),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = name,
                            color = Color(0xFF000000),
                            fontSize = 18.sp,
                            fontFamily = font
                        )
                        Text(
                            text = reason,
                            color = Color(0xFF000000),
                            fontSize = 18.sp,
                            fontFamily = font
                        )
                    }
                }
                // The amount uses the same amtSize-driven font size as in the outgoing branch.
                Text(
                    text = "$amt",
                    color = Color(0xFF000000),
                    fontSize = amtSize.element.sp,
                    fontFamily = font
                )
            }
        }
        "" -> {}
        "" -> {}
        else -> {}
    }
}

/*
 * Builds the developer screen's list of entries. Each entry is either a card object, built with
 * the context and called at once inside its item, or a DevButton named after an activity. The
 * modal flags are only passed through to the last two cards.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Implements (LazyListScope) -> Unit, so an instance can be passed wherever a LazyColumn expects
 * its content block.
 */
class DevCardListContent(
    private val context: Context,
    private val modal: MutableState<Boolean>,
    private val pmodal: MutableState<Boolean>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
            // The card is constructed within its item's composable block and then invoked with the
            // LazyItemScope receiver, so its content renders inside that item.
            item { DevCardMainItem(context)(this) }
            item { DevCardWelcomeItem(context)(this) }
            item { DevCardActivation1Item(context)(this) }
            // DevCardActivation2EmailAction is made while the list is built and is the handler; nothing
            // starts until the button is tapped.
            item {
                DevButton(
                    displayText = "Activation2EmailActivity",
                    onclick = DevCardActivation2EmailAction(context)
                )
            }
            // These buttons build their explicit Intent only inside the click lambda, so nothing
            // is created or started until the button is tapped.
            item {
                DevButton(
                    displayText = "ActivatedActivity",
                    onclick = {
                        context.startActivity(Intent(context, ActivatedActivity::class.java))
                    }
                )
            }
            item {
                DevButton(
                    displayText = "Activation3HashCodeActivity",
                    onclick = {
                        context.startActivity(Intent(context, Activation3HashCodeActivity::class.java))
                    }
                )
            }
            item {
                DevButton(
                    displayText = "DashMainActivity",
                    onclick = {
                        context.startActivity(Intent(context, DashMainActivity::class.java))
                    }
                )
            }
            item {
                DevButton(
                    displayText = "DevPlaygroundActivity",
                    onclick = {
                        context.startActivity(Intent(context, DevPlaygroundActivity::class.java))
                    }
                )
            }
            item {
                DevButton(
                    displayText = "NBPNARequestActivity",
                    onclick = {
                        context.startActivity(
                            Intent(context, NBPNARequestActivity::class.java).apply {
                                // This is the only launch in the list that sends an extra: a fixed
                                // string under the key "token".
                                putExtra(
                                    "token",
                                    "<TOKEN>"
                                )
                            }
                        )
                    }
                )
            }
            item { DevCardActivationQrItem(context)(this) }
            item { DevCardApekanerItem(context)(this) }
            item { DevCardPinItem(context)(this) }
            item { DevCardRequestHistoryItem(context)(this) }
            // The modal cards receive the MutableState objects rather than their current values,
            // so any write they make changes the same state the caller passed into this class.
            item { DevCardModalItem(modal)(this) }
            item { DevCardPinModalItem(pmodal)(this) }
        }
    }
}

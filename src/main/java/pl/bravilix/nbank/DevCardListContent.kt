package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Used as the content lambda of a lazy list; each item call adds one row, shown in call order.
 */
class DevCardListContent(
    private val context: Context,
    private val modal: MutableState<Boolean>,
    private val pmodal: MutableState<Boolean>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
            item { DevCardItem1(context) }
            item { DevCardItem2(context) }
            item { DevCardItem3(context) }
            // activation2EmailClick runs while the list is built and returns the handler; nothing
            // starts until the button is tapped.
            item {
                DevButton(
                    name = "Activation2EmailActivity",
                    onClick = activation2EmailClick(context)
                )
            }
            item {
                DevButton(
                    name = "ActivatedActivity",
                    onClick = {
                        context.startActivity(Intent(context, ActivatedActivity::class.java))
                    }
                )
            }
            item {
                DevButton(
                    name = "Activation3HashCodeActivity",
                    onClick = {
                        context.startActivity(Intent(context, Activation3HashCodeActivity::class.java))
                    }
                )
            }
            item {
                DevButton(
                    name = "DashMainActivity",
                    onClick = {
                        context.startActivity(Intent(context, DashMainActivity::class.java))
                    }
                )
            }
            item {
                DevButton(
                    name = "DevPlaygroundActivity",
                    onClick = {
                        context.startActivity(Intent(context, DevPlaygroundActivity::class.java))
                    }
                )
            }
            item {
                DevButton(
                    name = "NBPNARequestActivity",
                    onClick = {
                        context.startActivity(
                            Intent(context, NBPNARequestActivity::class.java).apply {
                                // The target activity gets this fixed value as the "token" extra;
                                // extras are looked up by exact key name.
                                putExtra(
                                    "token",
                                    "<TOKEN>"
                                )
                            }
                        )
                    }
                )
            }
            item { DevCardItem10(context) }
            item { DevCardItem11(context) }
            item { DevCardItem12(context) }
            item { DevCardItem13(context) }
            // These two take the state holders, not the context, so their writes reach whatever
            // reads modal and pmodal.
            item { DevCardItem14(modal) }
            item { DevCardItem15(pmodal) }
        }
    }
}

/*
 * Emits a DevButton labelled "PIN Modal Test" whose lambda sets the caller-owned pmodal flag to
 * true, never back to false.
 */
package pl.bravilix.nbank

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DevCardPinModalItem(private val pmodal: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = DevButton("PIN Modal Test", {
        pmodal.value = true
    })
}

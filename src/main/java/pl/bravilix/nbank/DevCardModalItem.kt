/*
 * Emits a DevButton labelled "Modal Test" whose lambda sets the caller-owned modal flag to true,
 * never back to false.
 */
package pl.bravilix.nbank

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DevCardModalItem(private val modal: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = DevButton("Modal Test", {
        modal.value = true
    })
}

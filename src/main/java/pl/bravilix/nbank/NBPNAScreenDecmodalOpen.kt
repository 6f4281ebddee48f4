/*
 * Callback that opens the decline dialog by setting its given state.
 */
package pl.bravilix.nbank

import androidx.compose.runtime.MutableState

class NBPNAScreenDecmodalOpen(private val declineModal: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        declineModal.value = true
    }
}

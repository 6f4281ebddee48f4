/*
 * Callback that opens the approve dialog by setting its given state.
 */
package pl.bravilix.nbank

import androidx.compose.runtime.MutableState

class NBPNAScreenApprmodalOpen(private val approveModal: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        approveModal.value = true
    }
}

package pl.bravilix.nbank

import androidx.compose.runtime.MutableState

class NBPNAScreenDecmodalOpen(private val decmodalDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only ever sets the flag to true; this never closes the modal.
        decmodalDelegate.value = true
    }
}

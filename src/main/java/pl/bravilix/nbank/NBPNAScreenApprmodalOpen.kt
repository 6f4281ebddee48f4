package pl.bravilix.nbank

import androidx.compose.runtime.MutableState

class NBPNAScreenApprmodalOpen(private val apprmodalDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only ever sets the flag to true; this never closes the modal.
        apprmodalDelegate.value = true
    }
}

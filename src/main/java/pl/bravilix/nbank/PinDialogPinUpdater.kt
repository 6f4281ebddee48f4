/*
 * Setter callback that replaces the held pin state with each string it receives.
 */
package pl.bravilix.nbank

import androidx.compose.runtime.MutableState

private class PinDialogPinUpdater(private val pin: MutableState<String>) : (String) -> Unit {
    override fun invoke(next: String) {
        pin.value = next
    }
}

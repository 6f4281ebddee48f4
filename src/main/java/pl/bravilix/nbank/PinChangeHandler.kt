/*
 * Replaces the shared PIN state with each value it is given.
 */
package pl.bravilix.nbank

import androidx.compose.runtime.MutableState

class PinChangeHandler(private val pin: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        pin.value = value
    }
}

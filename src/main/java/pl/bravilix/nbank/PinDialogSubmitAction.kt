/*
 * Submit callback that reads the pin state's value at invocation time and passes it to onSubmit.
 */
package pl.bravilix.nbank

import androidx.compose.runtime.MutableState

private class PinDialogSubmitAction(private val onSubmit: (String) -> Unit, private val pin: MutableState<String>) : () -> Unit {
    override fun invoke() = onSubmit(pin.value)
}

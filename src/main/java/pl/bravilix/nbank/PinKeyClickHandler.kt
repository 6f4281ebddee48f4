/*
 * Handles a single keypad press. Keys 1–9 and 11 add their label to the shared PIN, key 10 shows a
 * toast, and key 12 clears the PIN. Every press ends with a 50 ms vibration, whatever key it was.
 */
package pl.bravilix.nbank

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.compose.runtime.MutableState

class PinKeyClickHandler(
    private val number: Int,
    private val textLabel: String?,
    private val context: Context,
    private val vibrator: Vibrator,
    private val pin: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        when {
            // Digit keys append to the PIN, up to 8 characters
            number in 1..9 || number == 11 -> {
                // The label is appended, not the number, and a null label adds nothing.
                if (pin.value.length < 8) pin.value = pin.value + textLabel.orEmpty()
            }
            number == 10 -> Toast.makeText(context, "Fingerprint function", Toast.LENGTH_LONG).show()
            number == 12 -> pin.value = ""
        }

        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}

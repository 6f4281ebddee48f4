/*
 * Fills a lazy grid with one round keypad button per entry of buttons, where each code picks the
 * label and the click behavior. Digit and zero presses append to the shared pin state up to eight
 * characters, and the clear key empties it. The fingerprint key, when enabled, calls
 * onFingerprintClick and passes any non-empty secret straight to onSubmit, without touching pin.
 * Every click on an enabled button ends with a 50 ms one-shot vibration. fingerprintEnabled is a
 * plain holder that is read both while composing and again at click time.
 */
package pl.bravilix.nbank

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

private class PinDialogButtonGrid(
    private val buttons: List<Int>,
    private val fingerprintEnabled: Ref.BooleanRef,
    private val context: Context,
    private val vibrator: Vibrator,
    private val pin: MutableState<String>,
    private val onSubmit: (String) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // One grid cell per list entry, in list order, so the order of buttons sets the keypad
        // layout.
        scope.items(buttons.size) { index ->
            val item = buttons[index]
            // 1-9 digits, 10 fingerprint, 11 zero, 12 clear
            val text = when (item) {
                in 1..9 -> item.toString()
                // The fingerprint cell has no text because the content branch below draws an image
                // for it instead.
                10 -> null
                11 -> "0"
                12 -> "X"
                else -> ""
            }
            // Only the fingerprint cell can be disabled, and only while fingerprintEnabled.element is false.
            val disabled = item == 10 && !fingerprintEnabled.element
            val containerColor = when {
                disabled -> Color(0xFF748CAB)
                else -> Color(0xBF000000)
            }
            // With enabled false, the disabled fingerprint cell takes no clicks, so it does not
            // vibrate either.
            Button(
                onClick = {
                    when {
                        // For example, "1234" plus key 11 becomes "12340". Once the pin holds 8
                        // characters, further digits are ignored, but the vibration below still
                        // fires.
                        item in 1..9 || item == 11 -> if (pin.value.length < 8) pin.value = pin.value + (text ?: "")
                        item == 12 -> pin.value = ""
                        // Rechecked here because the flag may have changed since this cell was
                        // composed; an empty secret submits nothing.
                        item == 10 && fingerprintEnabled.element -> onFingerprintClick(context) { secret ->
                            if (secret.isNotEmpty()) onSubmit(secret)
                        }
                    }
                    vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE))
                },
                modifier = Modifier
                    .padding(4.dp)
                    .size(56.dp),
                enabled = !disabled,
                shape = RoundedCornerShape(120.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = containerColor,
                    disabledContainerColor = Color.Transparent,
                    disabledContentColor = Color(0xFF748CAB),
                )
            ) {
                if (item != 10) {
                    // Codes outside 1 to 12 get an empty label, and clicking them only vibrates.
                    Text(text = text ?: "", color = Color(0xFF748CAB), fontSize = 24.sp, fontFamily = font)
                } else {
                    // When fingerprintEnabled.element is false, the icon is drawn fully transparent (alpha 0).
                    Image(
                        painter = painterResource(id = R.drawable.fingerprint),
                        contentDescription = null,
                        modifier = Modifier.size(256.dp),
                        alpha = if (fingerprintEnabled.element) 1f else 0f
                    )
                }
            }
        }
    }
}

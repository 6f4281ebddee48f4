/*
 * Fills a lazy grid with one PIN-pad button per entry in buttons, writing input into the shared
 * pin state. Codes 1..9 and 11 append "1".."9" and "0". Code 12 removes the last character, and
 * code 10 shows a fingerprint image whose visibility follows ufing. Every click first vibrates
 * briefly where the device supports amplitude control. Only the pin text changes; the grid itself
 * is rebuilt from buttons.
 */
package pl.bravilix.nbank

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PinButtonsGrid(
    private val buttons: List<Int>,
    private val ufing: kotlin.jvm.internal.Ref.BooleanRef,
    private val context: android.content.Context,
    private val vibrator: android.os.Vibrator,
    private val pin: androidx.compose.runtime.MutableState<kotlin.String>
) : Function1<LazyGridScope, Unit> {
    override fun invoke(gridScope: LazyGridScope) {
        val size: Dp = 56.dp
        val cornerRadius: Dp = 120.dp

        // Null key gives position-based item keys; null span gives each button one cell.
        gridScope.items(
            buttons.size,
            key = null,
            span = null,
            contentType = { null }
        ) { index ->
            val itemButton = buttons[index]
            // 1-9 are digits, 10 is the fingerprint button, 11 is zero, 12 deletes
            val buttonLabel: String? = when (itemButton) {
                in 1..9 -> {
                    itemButton.toString()
                }
                // A null label makes a click on the fingerprint button leave pin unchanged. Codes
                // outside 1..12 get "", so they show no text and append nothing.
                10 -> null
                11 -> {
                    "0"
                }
                12 -> {
                    "X"
                }
                else -> {
                    ""
                }
            }

            if (itemButton == 10) {
                ufing.element
            }

            val onClick: () -> Unit = {
                if (vibrator.hasAmplitudeControl()) {
                    vibrator.vibrate(
                        android.os.VibrationEffect.createOneShot(
                            50L,
                            180
                        )
                    )
                }
                if (itemButton == 12) {
                    // Deleting from an empty PIN is skipped.
                    if (pin.value.isNotEmpty()) {
                        pin.value = pin.value.dropLast(1)
                    }
                } else if (buttonLabel != null) {
                    // E.g. pin "12" plus label "3" becomes "123".
                    pin.value = pin.value + buttonLabel
                }
            }

            val buttonColors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = androidx.compose.ui.graphics.Color(0xBF000000),
                disabledContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                disabledContentColor = androidx.compose.ui.graphics.Color(0xFF748CAB)
            )

            androidx.compose.material3.Button(
                onClick = onClick,
                modifier = androidx.compose.ui.Modifier.padding(4.dp).size(size),
                enabled = true,
                shape = RoundedCornerShape(cornerRadius),
                colors = buttonColors
            ) {
                if (itemButton == 10) {
                    androidx.compose.foundation.Image(
                        painter = painterResource(id = R.drawable.fingerprint),
                        contentDescription = null,
                        modifier = androidx.compose.ui.Modifier.size(256.dp),
                        alpha = (if (ufing.element) 1.0f else 0.0f)
                    )
                } else {
                    Text(
                        text = buttonLabel ?: "",
                        color = Color(0xFF748CAB),
                        fontSize = 24.sp,
                        fontFamily = font
                    )
                }
            }
        }
    }
}

package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Label for the PIN change screen's continue button. The object holds one shared lambda instance.
 */
internal object ComposableSingletonsApeCardChangePINActivityKt {
  internal val lambda1: @Composable RowScope.() -> Unit = {
      Text(
        "Continue",
        color = Color(0xFF748CAB),
        fontSize = 18.sp,
        fontFamily = font,
      )
  }
}

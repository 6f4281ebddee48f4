package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Labels for the code screen's copy and refresh buttons. The object holds one lambda instance per
 * label, so every use shares it.
 */
internal object ComposableSingletonsApeCodeActivityKt {
  internal val lambda1: @Composable RowScope.() -> Unit = {
      Text(
        "Copy code",
        color = Color.Black,
        fontSize = 18.sp,
        fontFamily = font,
      )
  }

  internal val lambda2: @Composable RowScope.() -> Unit = {
      Text(
        "Refresh code",
        color = Color.Black,
        fontSize = 18.sp,
        fontFamily = font,
      )
  }
}

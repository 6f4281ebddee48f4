/*
 * Shows one fixed-size rounded rectangle inside a lazy list, its color taken from the MutableState
 * cl3 so the caller can recolor it without rebuilding the object.
 */
package pl.bravilix.nbank

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

public class ApekanerCardLink2Item4( 
   private val roundation: Dp, 
   private val initwidth: Dp, 
   private val initheight: Dp, 
   private val cl3: MutableState<Color>, 
) {
  /**
   * Callers need a LazyItemScope receiver, so this must run inside an item block, and because the
   * Box has no children it is a plain colored shape.
   */
  @Composable
  public operator fun LazyItemScope.invoke() {
    Box(modifier = Modifier.background(cl3.value, RoundedCornerShape(roundation)).clip(RoundedCornerShape(roundation)).width(initwidth).height(initheight))
   }
}

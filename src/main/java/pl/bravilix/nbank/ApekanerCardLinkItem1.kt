/*
 * Draws a fixed-size rounded rectangle as a lazy list item, filled with a color read from
 * caller-owned state.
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

/**
 * Reading cl0.value during composition subscribes the item, so assigning a new color recomposes
 * and repaints it.
 */
@Composable
internal fun LazyItemScope.apekanerCardLinkItem1(
  roundation: Dp,
  initWidth: Dp,
  initHeight: Dp,
  cl0: MutableState<Color>,
) {
  // The Box has no children, so initWidth and initHeight alone set its size; roundation shapes
  // both the fill and the clip.
  Box(
        modifier = Modifier.background(
                      cl0.value
                      , RoundedCornerShape(roundation)
                      ).clip(RoundedCornerShape(roundation)).width(initWidth).height(initHeight)
        )
}

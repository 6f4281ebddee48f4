/*
 * Renders a childless rounded box of fixed size in a lazy list, colored from a state holder the
 * caller owns.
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
 * Takes its color from cl1; writing cl1.value elsewhere triggers recomposition of just this item.
 */
@Composable
internal fun LazyItemScope.apekanerCardLinkItem2(
  roundation: Dp,
  initWidth: Dp,
  initHeight: Dp,
  cl1: MutableState<Color>,
) {
  // Background is painted with the rounded shape first, and the same radius clips the box before
  // width and height fix its size.
  Box(
        modifier = Modifier.background(
                      cl1.value
                      , RoundedCornerShape(roundation)
                      ).clip(RoundedCornerShape(roundation)).width(initWidth).height(initHeight)
        )
}

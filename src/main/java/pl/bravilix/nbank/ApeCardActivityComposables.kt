package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Same size and accent color as the add-card label, so both labels read with equal weight.
 */
val apeCardLambda1:  @Composable RowScope.() -> Unit = { Text(text = "Refresh cards", color = Color(0xFF748CAB), fontSize = 14.sp, fontFamily = font) }

val apeCardLambda2:  @Composable RowScope.() -> Unit = { Text(text = "Add a card", color = Color(0xFF748CAB), fontSize = 14.sp, fontFamily = font) }

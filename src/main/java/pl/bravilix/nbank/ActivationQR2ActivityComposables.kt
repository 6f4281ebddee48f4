package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * 0xFF748CAB is ARGB: alpha 0xFF makes it fully opaque, and the remaining bytes are red, green and
 * blue.
 */
val activationQR2Lambda1:  @Composable RowScope.() -> Unit = { Text(text = "Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font) }

val activationQR2Lambda2:  @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Color.Black, fontSize = 14.sp, fontFamily = font) }

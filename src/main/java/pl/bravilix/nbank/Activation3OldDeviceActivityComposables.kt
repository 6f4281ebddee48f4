package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * A top-level val is created once, so every caller shares this single lambda instance.
 */
val activation3OldDeviceLambda1:  @Composable RowScope.() -> Unit = { activation3OldDeviceActivityLambda1() }

val activation3OldDeviceLambda2:  @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Color.Black, fontSize = 14.sp, fontFamily = font) }

package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * This object holds only the Continue label and has no getter, so callers read lambda_1 directly.
 */
object `ComposableSingletons$Activation3OldDeviceActivityKt` {
    @JvmField
    var lambda_1: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1192718484, false, @Composable { _: RowScope ->
        Text("Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)
}

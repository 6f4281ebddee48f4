package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object `ComposableSingletons$Activation2EmailActivityKt` {
    @JvmField
    var lambda_1: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-86691764, false, @Composable { _: RowScope ->
        Text("Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    /**
     * This label is black at 14sp, unlike the 18sp tinted Continue label in lambda_1.
     */
    @JvmField
    var lambda_2: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1360450101, false, @Composable { _: RowScope ->
        Text("Cancel", color = Color.Black, fontSize = 14.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    internal fun getLambda_1(): @Composable (RowScope.() -> Unit) = lambda_1

    internal fun getLambda_2(): @Composable (RowScope.() -> Unit) = lambda_2
}

package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Each field is created once when the object loads and is reused on every recomposition.
 */
object `ComposableSingletons$Activation1ActivityKt` {
    /**
     * false turns off invalidation tracking. The body reads no state, so it never needs
     * recomposing on its own.
     */
    @JvmField
    var lambda_1: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1510232681, false, @Composable { _: RowScope ->
        Text("Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    @JvmField
    var lambda_2: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-268606752, false, @Composable { _: RowScope ->
        Text("Activate using online banking", color = Color.Black, fontSize = 14.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    internal fun getLambda_1(): @Composable (RowScope.() -> Unit) = lambda_1

    internal fun getLambda_2(): @Composable (RowScope.() -> Unit) = lambda_2
}

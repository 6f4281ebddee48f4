package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Lambdas here are built once and shared, so each recomposition reuses the same instance instead
 * of allocating a new one.
 */
object `ComposableSingletons$ActivatedActivityKt` {
    @JvmField
    var lambda_1: @Composable () -> Unit = composableLambdaInstance(-896499562, false, @Composable {
        NoroBankScreen()
    }) as @Composable () -> Unit

    /**
     * The RowScope receiver is ignored, so the label looks the same in any row.
     */
    @JvmField
    var lambda_2: @Composable (RowScope.() -> Unit) = composableLambdaInstance(107457459, false, @Composable { _: RowScope ->
        Text("Close", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    internal fun getLambda_1(): @Composable () -> Unit = lambda_1

    internal fun getLambda_2(): @Composable (RowScope.() -> Unit) = lambda_2
}

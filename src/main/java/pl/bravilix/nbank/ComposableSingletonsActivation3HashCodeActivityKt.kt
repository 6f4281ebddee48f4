package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * This matches the email step: an 18sp Continue label and a 14sp black Cancel label, each built
 * once.
 */
object `ComposableSingletons$Activation3HashCodeActivityKt` {
    /**
     * The text matches other Continue labels, but this one keeps its own key.
     */
    @JvmField
    var lambda_1: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1987339508, false, @Composable { _: RowScope ->
        Text("Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    @JvmField
    var lambda_2: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1229210755, false, @Composable { _: RowScope ->
        Text("Cancel", color = Color.Black, fontSize = 14.sp, fontFamily = font)
    }) as @Composable (RowScope.() -> Unit)

    internal fun getLambda_1(): @Composable (RowScope.() -> Unit) = lambda_1

    internal fun getLambda_2(): @Composable (RowScope.() -> Unit) = lambda_2
}

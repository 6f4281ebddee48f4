package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object `ComposableSingletons$AppAccessActivityKt` {
    /**
     * The 0xFF alpha byte makes this ARGB label colour fully opaque.
     */
    internal var `lambda-1`: @Composable RowScope.() -> Unit = {
            Text("Change PIN", color = Color(0xFF748CAB), fontFamily = font)
    }
}

package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Label of the "Continue" button.
internal val WelcomeActivityLambda3: @Composable RowScope.() -> Unit = {
    Text(
        text = "Continue", color = Color(
                                color = 0xFF748CAB
                            ), fontSize = 22.sp, fontFamily = font
    )
}

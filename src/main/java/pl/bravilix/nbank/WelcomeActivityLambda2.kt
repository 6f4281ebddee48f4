package pl.bravilix.nbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Label of the "View consents" button.
internal val WelcomeActivityLambda2: @Composable RowScope.() -> Unit = {
    Text(
        text = "View consents", color = Color(
                                color = 0xFF748CAB
                            ), fontSize = 22.sp, fontFamily = font
    )
}

package pl.bravilix.nbank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header item of the welcome list: greeting, bank name and a divider.
internal val WelcomeActivityLambda1: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Hi there!",
            color = Color.Black,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = font
        )
        // Arrangement.Top adds no space between children, so without this 4 dp gap the two lines
        // would touch.
        Spacer(modifier = Modifier.height(4.dp))
        // At 24 sp this line is 2 sp larger than the greeting.
        Text(
            text = "Welcome to Noro Bank!",
            color = Color.Black,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = font
        )
        // The divider is the last child, so it sits under both lines and is centred by the
        // Column's horizontal alignment.
        RoundedDivider(thick = 6.dp)
    }
}

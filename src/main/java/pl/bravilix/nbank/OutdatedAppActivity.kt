/*
 * Displays a blocking notice that this app version is no longer supported, inside a rounded card
 * on the same dark gradient as the app's other screens. The activity hands NoroBankScreen to
 * showScreen. The composable reads the current context once, and the only control, Try again,
 * passes it to startFresh, so leaving this screen depends entirely on what startFresh does.
 */
package pl.bravilix.nbank

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shown by MainActivity's version check when the bank no longer serves this app version.
 */
class OutdatedAppActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showScreen { NoroBankScreen() }
    }
}

@Composable
private fun NoroBankScreen() {
    // Read during composition because LocalContext cannot be read inside the onClick lambda, which
    // is not composable.
    val ctx = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(0xFF394555), Color(0xFF181F28))))
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // Padding after fillMaxWidth(0.9f) shrinks the card inside that width: with 360dp
        // available it takes 324dp, and the card surface is 324 - 32 = 292dp wide.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("App update required", color = Color.Black, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = font)
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    "This version of the Noro Bank app is no longer supported. Please install the newest version to continue.",
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font
                )
                Spacer(modifier = Modifier.height(12.dp))
                // A 120dp corner radius is more than half any usual button height, so the corners
                // clamp and the button becomes a pill; it spans 80% of the column's padded width.
                Button(
                    onClick = { startFresh(ctx) },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    shape = RoundedCornerShape(120.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
                ) {
                    // Reusing the card colour on the 0xBF (about 75% opaque) black button keeps
                    // the label matching the surrounding card.
                    Text("Try again", color = Color(0xFF748CAB), fontFamily = font)
                }
            }
        }
    }
}

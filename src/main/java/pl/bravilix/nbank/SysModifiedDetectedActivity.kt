/*
 * Shows a notice that the device looks rooted or modified, along with the Android ID the user
 * should quote to support. The activity passes NoroBankScreen to showScreen. NoroBankScreen
 * centers SUModScreen in a black padded box. SUModScreen reads the ID and lists the message lines
 * in a translucent card. The screen has no buttons or click handlers.
 */
package pl.bravilix.nbank

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SysModifiedDetectedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content goes through the showScreen helper rather than setContent. Unlike
        // WelcomeActivity, this activity sets no orientation or FLAG_SECURE.
        showScreen { NoroBankScreen() }
    }
}

@Composable
private fun NoroBankScreen() {
    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF000000))
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        SUModScreen()
    }
}

@Composable
private fun SUModScreen() {

    var devid by remember { mutableStateOf("") }

    val context = LocalContext.current

    // This assignment sits in the composable body, not in an effect, so it runs on every
    // recomposition and overwrites the remembered state each time. Because it comes before the
    // Card, the Device ID line always reads the value fetched in the same pass.
    devid = DeviceIdProvider.getAndroidId(context)

    // Colour 0x20FFFFFF is white at alpha 32/255 (about 13%), so the black background shows
    // through. fillMaxWidth(0.9f) makes the card 90% of the padded box's width.
    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0x20FFFFFF)
        )
    ) {
        // The lines are lazy items, so they can scroll if the large font sizes overflow a small
        // screen.
        LazyColumn(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            item {
                Text(
                    text = "System modification detected",
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font,
                    color = Color.White
                )
            }
            item {
                Text(
                    text = "This device appears to be rooted or modified.",
                    fontSize = 18.sp,
                    fontFamily = font,
                    color = Color.White
                )
            }
            item {
                Text(
                    text = "For your security, the app cannot run on this device.",
                    fontSize = 18.sp,
                    fontFamily = font,
                    color = Color.White
                )
            }
            item {
                Text(
                    text = "Please contact support and provide the ID below.",
                    fontSize = 18.sp,
                    fontFamily = font,
                    color = Color.White
                )
            }
            // This line is bold, red and set larger than the lines above, so the ID asked for in
            // the previous line stands out.
            item {
                Text(
                    text = "Device ID: $devid",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font,
                    color = Color(0xFFFF0000)
                )
            }
        }
    }
}

/*
 * Shows a full-screen notice that there is no internet connection, with a Try again button that
 * passes this activity to startFresh. onCreate only sets the content. NoroBankScreen centres
 * NoInternetScreen on the same dark gradient as the history screen, and setStatusBarColor gives
 * the status bar the card's colour. The screen holds no state and sends no requests.
 */
package pl.bravilix.nbank

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class NoInternetActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            NoroBankScreen()
            // Called from inside the content lambda, so the status bar is repainted each time that
            // lambda composes.
            setStatusBarColor()
        }
    }

    /**
     * Same steps as the history screen's copy: a card-coloured status bar, the light-status-bar
     * appearance cleared on API 30+, and systemUiVisibility replaced with LAYOUT_FULLSCREEN below
     * that.
     */
    private fun setStatusBarColor() {
        val window = window
        window.statusBarColor = Color(0xFF748CAB).toArgb()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

/**
 * Private top-level functions are visible only in their own file, so this NoroBankScreen does not
 * clash with the history screen's function of the same name.
 */
@Composable
private fun NoroBankScreen() {
    val gradientBrush = Brush.horizontalGradient(
        colors = listOf(Color(0xFF394555), Color(0xFF181F28))
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = gradientBrush)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        NoInternetScreen()
    }
}
@Composable
private fun NoInternetScreen() {
    // Inside setContent this context is the activity itself, which the button hands to startFresh.
    val ctx = LocalContext.current
    val roundedShape = RoundedCornerShape(20.dp)
    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .padding(16.dp),
        shape = roundedShape,
        colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "No internet connection",
                color = Color(0xFF000000),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "It seems like you are not connected to the internet, and thus you cannot use the Noro Bank app.",
                color = Color(0xFF000000),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Please check your device connection.",
                color = Color(0xFF000000),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(12.dp))
            // On a 400dp-wide window, the box's 16dp padding leaves 368dp. The card takes 0.9 of
            // that (331.2dp), less its own 16dp per side (299.2dp), and the column padding leaves
            // 267.2dp, so the button's 0.8 gives about 213.8dp. Its black background has alpha
            // 0xBF, about 75% opaque.
            Button(
                onClick = { startFresh(ctx) },
                modifier = Modifier.fillMaxWidth(0.8f),
                shape = RoundedCornerShape(120.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
            ) {
                Text("Try again", color = Color(0xFF748CAB), fontFamily = font)
            }
        }
    }
}

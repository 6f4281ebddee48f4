/*
 * Shows the welcome card and leads the user into activation. WelcomeActivity locks the screen to
 * portrait and sets FLAG_SECURE unless testacc is true. It then composes NoroBankScreen and
 * applies the status-bar settings from inside setContent. NoroBankScreen stacks the header, a
 * spacer and two buttons in a lazy column, with the header and button labels supplied as top-level
 * composable lambdas. View consents uses FeatureToastActionOne(context) as its click handler.
 * Continue starts Activation1Activity without finishing this activity.
 */
package pl.bravilix.nbank

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext

class WelcomeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT

        // FLAG_SECURE keeps this window out of screenshots and non-secure displays. The flag is
        // passed as both value and mask, so only that bit changes and the other window flags are
        // left as they were.
        if (!testacc) {
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        setContent {
            NoroBankScreen()

            // Because this call is inside the setContent lambda, it runs again on each
            // recomposition and not just once. Each run writes the same window settings, so
            // repeating it gives the same result.
            setStatusBarColor()
        }
    }

    private fun setStatusBarColor() {
        // This is the same opaque colour used for the card background and the button labels, so
        // the status bar blends into the card.
        val color = Color(0xFF748CAB).toArgb()
        window.statusBarColor = color

        // On API 30 and up, a value of 0 under the light-status-bar mask clears that appearance
        // flag, which gives light icons on the coloured bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // Below API 30, this assignment replaces all other systemUiVisibility flags, including
            // any light-status-bar flag. It also lets the layout extend under the status bar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

// Header item of the welcome list: greeting, bank name and a divider.
internal val welcomeHeaderItem: @Composable LazyItemScope.() -> Unit = {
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
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Welcome to Noro Bank!",
            color = Color.Black,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = font
        )
        RoundedDivider(thickness = 6.dp)
    }
}

// Label of the "View consents" button.
internal val viewConsentsLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "View consents", color = Color(
                                color = 0xFF748CAB
                            ), fontSize = 22.sp, fontFamily = font
    )
}

// Label of the "Continue" button.
internal val welcomeContinueLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Continue", color = Color(
                                color = 0xFF748CAB
                            ), fontSize = 22.sp, fontFamily = font
    )
}

// The welcome card: greeting, consents, and Continue into activation.
@Composable
private fun NoroBankScreen() {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(0xFF394555), Color(0xFF181F28)))),
        contentAlignment = Alignment.Center
    ) {
        // The buttons inside use 0xBF000000, which is black at alpha 191/255 (about 75%), so the
        // card colour tints them slightly.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF748CAB))
        ) {
            LazyColumn(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Passing the stored lambda as content works the same as writing the header
                // inline. The two buttons use their label lambdas in the same way.
                item(content = welcomeHeaderItem)
                item { Spacer(modifier = Modifier.height(16.dp)) }
                item {
                    // FeatureToastActionOne(context) is called during composition, and the value
                    // it returns becomes the click handler.
                    Button(
                        onClick = FeatureToastActionOne(context),
                        modifier = Modifier.fillMaxWidth(0.8f),
                        shape = RoundedCornerShape(30.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000)),
                        content = viewConsentsLabel
                    )
                }
                item {
                    // Under setContent, LocalContext is this activity, so the explicit intent
                    // needs no new-task flag. The welcome screen stays on the back stack because
                    // finish is never called.
                    Button(
                        onClick = { context.startActivity(Intent(context, Activation1Activity::class.java)) },
                        modifier = Modifier.fillMaxWidth(0.8f),
                        shape = RoundedCornerShape(30.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000)),
                        content = welcomeContinueLabel
                    )
                }
            }
        }
    }
}

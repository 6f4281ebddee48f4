/*
 * Shows the final activation screen: a portrait-locked activity whose window is kept out of
 * screenshots, holding one card on a gradient backdrop that tells the user the app is now active.
 * The card's only button calls startFresh with the context captured during composition, so leaving
 * this screen is handled by that function rather than by the activity. The ComposableSingletons
 * object builds its lambda instances once, when the object is first loaded, and only its own
 * getters read them.
 */
package pl.bravilix.nbank

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.internal.composableLambdaInstance

class ActivatedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The same flag is passed as both value and mask, so only the FLAG_SECURE bit changes and
        // the other window flags stay as they were.
        this.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        this.setContent {
            NoroBankScreen()
        }
    }

    @Deprecated("onBackPressed() nie użyty wczesniej, oznaczam as deprecated")
    @Suppress("DeprecatedCallableAddReplaceWith")
    override fun onBackPressed() {
        // Keeps the default back handling with nothing added, unlike Activation1Activity, which
        // also calls finish() here.
        super.onBackPressed()
    }
}

@Composable
private fun NoroBankScreen() {
    // The gradient runs from a lighter slate on the left to near-black on the right and fills the
    // whole screen behind the card.
    val gradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFF394555), Color(0xFF181F28))
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}

@Composable
private fun AppCard() {
    // The context is read here, during composition, because the button's click lambda runs outside
    // composition, where LocalContext.current cannot be read.
    val context = LocalContext.current

    // The 16dp padding comes after fillMaxWidth(0.9f), so it is taken from inside that width. For
    // example, on a 400dp-wide screen the card gets 360dp, and its visible surface is 328dp wide.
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
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Welcome to Noro Bank!",
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "All done! Your app is now active!",
                color = Color.Black,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Color(0xBF000000) is black with alpha 0xBF, which is 191 of 255 or about 75%, so a
            // little of the card's colour shows through the button.
            Button(
                onClick = { startFresh(context) },
                modifier = Modifier.fillMaxWidth(0.8f),
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
            ) {

                Text(
                    text = "Press anywhere to continue",
                    color = Color.Gray,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Lambdas here are built once and shared, so each recomposition reuses the same instance instead
 * of allocating a new one.
 */
object ComposableSingletonsActivatedActivityKt {
    /**
     * This lambda wraps NoroBankScreen under a fixed key. Passing false as the second argument
     * turns off tracking, so the instance never asks to recompose on its own.
     */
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

    /**
     * The getters return the field's current value, so a later reassignment of the var is seen by
     * every caller after it.
     */
    internal fun getLambda_1(): @Composable () -> Unit = lambda_1

    internal fun getLambda_2(): @Composable (RowScope.() -> Unit) = lambda_2
}

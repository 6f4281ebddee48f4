/*
 * Developer screen. DevDisplay shows the two debug lines above DevScreen, which centres DevCard on
 * a gradient. DevCard keeps two remembered flags, hands them to DevCardListContent to fill its
 * LazyColumn, and passes them to two bottom sheets: a plain one and a PIN-pad mock-up. Both sheets
 * close the same way, animating hide and calling onDismiss only once the sheet is no longer
 * visible.
 */
package pl.bravilix.nbank

import kotlin.jvm.internal.Ref
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.ui.text.style.TextOverflow

/**
 * Shows DebugEntry for "dbresp" and then "dbtoken" in one column, above the developer menu.
 */
class DevDisplay: ComponentActivity() {
    @OptIn(ExperimentalFoundationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The column is dark and vertically scrollable; the 100dp spacer at the end leaves
            // room after DevScreen.
            Column(modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF181B1B)).scrollable(
                    state = rememberScrollState(0),
                    orientation = Orientation.Vertical,
                    overscrollEffect = ScrollableDefaults.overscrollEffect(),
                    bringIntoViewSpec = ScrollableDefaults.bringIntoViewSpec()
                ))
            {
                DebugEntry("dbresp")
                DebugEntry("dbtoken")
                DevScreen()
                Spacer(Modifier.padding(bottom = 100.dp))
            }
        }
    }
}

const val devpin = "50607090"

// One debug entry: "dbresp" is the last /userdata response, "dbtoken" the token in use.
@Composable
private fun DebugEntry(entry: String) {
    // Unknown entry names show an empty value. Both values go through toString(), so a null
    // userdata shows as "null".
    val value = when (entry) {
        "dbresp" -> userdata.toString()
        "dbtoken" -> UTkn.toString()
        else -> ""
    }
    // Long values such as the full response are cut to three lines with an ellipsis.
    Text(
        text = "$entry: $value",
        color = Color(0xFF748CAB),
        fontSize = 12.sp,
        fontFamily = font,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(8.dp)
    )
}

@Composable
internal fun DevScreen() {
    val gradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFF394555), Color(0xFF181F28))
    )
    Box(modifier = Modifier.fillMaxSize().background(gradient), contentAlignment = Alignment.Center){
        DevCard()
    }
}

@Composable
private fun DevCard(){
    val context = LocalContext.current
    // modal opens the plain bottom sheet and pmodal the PIN sheet. Both are remembered in
    // DevCard's composition and start false whenever it re-enters.
    val modal = remember { mutableStateOf(false) }
    val pmodal = remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(0.9f).padding(16.dp),
        shape= RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color( 0xFF748CAB))
    ){
        LazyColumn(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            // DevCardListContent is built on each composition and invoked with this LazyListScope
            // as its receiver, together with both flags.
            DevCardListContent(context, modal, pmodal)(this)
        }
    }
    bottomDialog(showDialog = modal.value, onDismiss = { modal.value = false } )
    // finger = true lets the uFin preference decide whether the fingerprint option is passed on.
    PINBottomDialogVisualizer(context, showDialog = pmodal.value, onDismiss = { pmodal.value = false }, promptText = "This is only a visualization of the bottom sheet PIN dialog", finger= true)
}

/**
 * Every dev button spans 80% of the width and adds its own 8dp spacer below, so callers need no
 * spacing between buttons.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun DevButton(displayText: String, onclick: () -> Unit){
    Button(
        onClick = onclick,
        modifier = Modifier.fillMaxWidth(0.8f),
        shape= RoundedCornerShape(30.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
    ) {
        Text(
            text = displayText,
            color = Color(0xFF748CAB),
            fontSize = 22.sp,
            fontFamily = font
        )
    }
    Spacer( modifier = Modifier.height(8.dp))
}


/**
 * Demo bottom sheet that opens fully expanded, since partial expansion is skipped. Its sheet state
 * and scope are remembered outside the if, so they persist while the sheet is hidden.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("DEPRECATION")
private fun bottomDialog(showDialog: Boolean, onDismiss: () -> Unit){
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    if (showDialog){
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            containerColor = Color(0xFF748CAB)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("This is a bottom sheet")
                Spacer( modifier = Modifier.height(8.dp))
                Button(
                    onClick = {
                        // Animate the sheet away before reporting the dismissal
                        scope.launch { sheetState.hide() }.invokeOnCompletion {
                            // invokeOnCompletion also runs if the hide is cancelled. The isVisible
                            // check keeps onDismiss from firing while the sheet is still up.
                            if (!sheetState.isVisible) {
                                onDismiss()
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
                ){ Text("Close") }
            }
        }
    }
}

@Composable
@Suppress("DEPRECATION")
@OptIn(ExperimentalMaterial3Api::class)
private fun PINBottomDialogVisualizer(
    context: Context,
    showDialog: Boolean,
    onDismiss: () -> Unit,
    promptText: String = "Are you sure?",
    finger: Boolean = false
){
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    if (showDialog){
        // Twelve values for a 3-column grid make four rows; they are handed to PinButtonsGrid as
        // is.
        val buttons = (1..12).toList()
        // The PIN is remembered inside the if, so it is dropped when the sheet closes and starts
        // empty on the next open.
        val pin = remember { mutableStateOf("") }
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
        // Read from the same preferences file that holds uToken; the result is false when uFin is
        // unset.
        var fingerprintEnabled = context.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
            .getBoolean("uFin", false)
        // Fingerprint option only when the caller allows it
        fingerprintEnabled = if (finger) fingerprintEnabled else false

        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            containerColor = Color(0xFF748CAB)
        ) {
            Column(
                modifier = Modifier.padding(48.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = promptText,
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "To continue, enter your PIN below",
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font
                )
                Spacer(modifier = Modifier.height(8.dp))
                PINTextField(value= pin.value, onValueChange = { pin.value = it }, placeholder = "App PIN")

                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The fingerprint flag is wrapped in a BooleanRef, and pin is the same
                    // MutableState that PINTextField edits.
                    PinButtonsGrid(buttons, Ref.BooleanRef().apply { element = fingerprintEnabled }, context, vibrator, pin)(this)
                }

                // Confirm has an empty handler in this visualization.
                Button(
                    onClick = { },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    shape = RoundedCornerShape(120.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
                ){ Text("Confirm") }

                // Cancel uses the same hide-then-dismiss sequence as bottomDialog's Close button.
                Button(
                    onClick = {
                        scope.launch { sheetState.hide() }.invokeOnCompletion {
                            if (!sheetState.isVisible) {
                                onDismiss()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    shape = RoundedCornerShape(120.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
                ){ Text("Cancel") }
            }
        }
    }
}

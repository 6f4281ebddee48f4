package pl.bravilix.nbank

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

/**
 * Shows AppContent for "dbresp" and then "dbtoken" in one column.
 */
class DevDisplay: ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Column(modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF181B1B)).scrollable(
                    state = rememberScrollState(0),
                    orientation = Orientation.Vertical,
                    overscrollEffect = ScrollableDefaults.overscrollEffect(),
                    bringIntoViewSpec = ScrollableDefaults.bringIntoViewSpec()
                ))
            {
                AppContent("dbresp")
                AppContent("dbtoken")
                // The bottom padding alone gives this Spacer 100dp of height, leaving empty space
                // after the last entry.
                Spacer(Modifier.padding(bottom = 100.dp))
            }
        }
    }
}

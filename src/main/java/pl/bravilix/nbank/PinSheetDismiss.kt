/*
 * Launches a coroutine in scope that hides the sheet, then calls onDismiss, as a no-argument
 * callback.
 */
package pl.bravilix.nbank

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
internal class PinSheetDismiss(
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: Function0<Unit>
) : Function0<Unit> {
    override fun invoke() {
        // invoke returns before hiding ends; onDismiss waits for hide().
        scope.launch {
            sheetState.hide()
            onDismiss.invoke()
        }
        return Unit
    }
}

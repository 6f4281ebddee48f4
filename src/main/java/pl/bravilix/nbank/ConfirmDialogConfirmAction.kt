/*
 * Confirm handler that reports true to onResult first, and only then calls onDismiss.
 */
package pl.bravilix.nbank

private class ConfirmDialogConfirmAction(private val onResult: (Boolean) -> Unit, private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        onResult(true)
        onDismiss()
    }
}

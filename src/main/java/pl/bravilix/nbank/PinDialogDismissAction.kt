/*
 * Callback that only forwards each invocation to the wrapped onDismiss.
 */
package pl.bravilix.nbank

private class PinDialogDismissAction(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() = onDismiss()
}

/*
 * Stateless no-op callback; invoking it has no effect and returns Unit.
 */
package pl.bravilix.nbank

object PinDialogEmptyAction : () -> Unit {
    override fun invoke() = Unit
}

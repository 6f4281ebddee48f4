/*
 * A shared callback that does nothing, for a Function0 slot with no action.
 */
package pl.bravilix.nbank

internal object EmptyPinAction : Function0<Unit> {
    override fun invoke() { }
}

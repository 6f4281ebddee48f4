/*
 * A no-op action; invoking it does nothing and returns Unit.
 */
package pl.bravilix.nbank

internal object AppCardEmptyAction : () -> Unit {
    override fun invoke() {}
}

package pl.bravilix.nbank

/**
 * Invoking this never finishes the activity; it only touches fin.
 */
object NBPNAScreenFinCheck4 : () -> Unit {
    override fun invoke() {
        // only reads fin (throws if it is not set yet); it is not called here
        fin
    }
}

package pl.bravilix.nbank

/**
 * Equality includes func, and lambdas compare by reference.
 */
private data class lazysetitem (
    val title: String,
    val extensionText: String,
    val imageRes: Int,
    val func: () -> Unit
)

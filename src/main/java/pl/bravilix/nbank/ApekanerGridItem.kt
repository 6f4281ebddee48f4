/*
 * One tappable utility tile: label, drawable resource id and click action.
 */
package pl.bravilix.nbank

internal data class ApekanerGridItem(
    val title: String,
    val imageRes: Int,
    val func: () -> Unit
)

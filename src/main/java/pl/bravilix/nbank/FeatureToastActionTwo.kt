/*
 * An action that tells the user, through a short toast, that this feature is in development.
 */
package pl.bravilix.nbank

import android.content.Context
import android.widget.Toast

internal class FeatureToastActionTwo(
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(ctx, "Feature in development.", Toast.LENGTH_SHORT).show()
    }
}

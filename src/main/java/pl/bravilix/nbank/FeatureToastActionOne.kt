/*
 * A click action that shows a short toast saying the feature is still in development.
 */
package pl.bravilix.nbank

import android.content.Context
import android.widget.Toast

internal class FeatureToastActionOne(
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(ctx, "Feature in development.", Toast.LENGTH_SHORT).show()
    }
}

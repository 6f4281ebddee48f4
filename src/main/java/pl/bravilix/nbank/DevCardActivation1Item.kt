/*
 * Wraps a composable DevButton labelled "Activation1Activity" whose lambda opens
 * Activation1Activity through an explicit Intent built from the held Context.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DevCardActivation1Item(private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = DevButton("Activation1Activity", {
        context.startActivity(Intent(context, Activation1Activity::class.java))
    })
}

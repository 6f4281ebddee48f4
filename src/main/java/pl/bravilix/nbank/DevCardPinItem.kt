/*
 * Wraps a composable DevButton labelled "PINActivity" whose lambda opens PINActivity through an
 * explicit Intent built from the held Context.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DevCardPinItem(private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = DevButton("PINActivity", {
        context.startActivity(Intent(context, PINActivity::class.java))
    })
}

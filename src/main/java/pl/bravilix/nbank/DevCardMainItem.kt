/*
 * Wraps a composable DevButton labelled "MainActivity" whose lambda opens MainActivity through an
 * explicit Intent built from the held Context.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DevCardMainItem(private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = DevButton("MainActivity", {
        context.startActivity(Intent(context, MainActivity::class.java))
    })
}

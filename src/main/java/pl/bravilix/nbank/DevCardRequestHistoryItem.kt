/*
 * Wraps a composable DevButton labelled "NBPNARequestHistoryActivity" whose lambda opens
 * NBPNARequestHistoryActivity through an explicit Intent built from the held Context.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DevCardRequestHistoryItem(private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = DevButton("NBPNARequestHistoryActivity", {
        context.startActivity(Intent(context, NBPNARequestHistoryActivity::class.java))
    })
}

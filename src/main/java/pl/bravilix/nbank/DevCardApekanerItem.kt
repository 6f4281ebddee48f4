/*
 * Wraps a composable DevButton labelled "ApekanerCardLinkActivity" whose lambda opens
 * ApekanerCardLinkActivity through an explicit Intent built from the held Context.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DevCardApekanerItem(private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = DevButton("ApekanerCardLinkActivity", {
        context.startActivity(Intent(context, ApekanerCardLinkActivity::class.java))
    })
}

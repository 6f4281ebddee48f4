/*
 * Wraps a composable DevButton labelled "WelcomeActivity" whose lambda opens WelcomeActivity
 * through an explicit Intent built from the held Context.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DevCardWelcomeItem(private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = DevButton("WelcomeActivity", {
        context.startActivity(Intent(context, WelcomeActivity::class.java))
    })
}

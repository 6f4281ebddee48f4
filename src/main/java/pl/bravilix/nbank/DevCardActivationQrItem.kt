/*
 * Wraps a composable DevButton labelled "ActivationQRActivity" whose lambda opens
 * ActivationQRActivity through an explicit Intent built from the held Context.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DevCardActivationQrItem(private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = DevButton("ActivationQRActivity", {
        context.startActivity(Intent(context, ActivationQRActivity::class.java))
    })
}

/*
 * Acts as a plain no-argument function that opens Activation2EmailActivity from the held Context.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent

class DevCardActivation2EmailAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(context, Activation2EmailActivity::class.java))
    }
}

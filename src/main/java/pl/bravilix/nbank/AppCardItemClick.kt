/*
 * Click handler for one transaction row. When clicked, it serializes the row's map at index to
 * JSON and opens DashTransDetailedActivity with it as the "details" extra.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.fasterxml.jackson.databind.ObjectMapper

class AppCardItemClick(private val ctx: Context, private val index: Int, private val data: MutableState<List<Map<String, Any>>>): () -> Unit {
    override fun invoke() {
        val activity = Intent(ctx, DashTransDetailedActivity::class.java)
        activity.putExtra("details", ObjectMapper().writeValueAsString(data.value[index]))
        ctx.startActivity(activity)
    }
}

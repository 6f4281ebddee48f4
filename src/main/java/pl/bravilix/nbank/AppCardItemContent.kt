package pl.bravilix.nbank

import kotlin.jvm.internal.Ref
import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

// A composable operator, like the DevCard items: the Compose compiler cannot lower a class that implements a composable function type.
class AppCardItemContent(private val ctx: Context, private val data: MutableState<List<Map<String, Any>>>) {
    @OptIn(ExperimentalEncodingApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val objectMapper = com.fasterxml.jackson.module.kotlin.jacksonObjectMapper()
        val amount = data.value[index]["amount"]
        // additional_data holds reversed, unpadded Base64 of "key=value" pairs separated by ';'
        val additionalDataReversed = data.value[index]["additional_data"].toString().reversed()
        // Base64 input length must be a multiple of 4; e.g. 10 characters leaves modulo 2, so two
        // '=' are appended.
        val modulo = additionalDataReversed.length % 4
        var paddingNeeded = 0
        if (1 == modulo) {
            paddingNeeded = 3
        }
        if (2 == modulo) {
            paddingNeeded = 2
        }
        if (3 == modulo) {
            paddingNeeded = 1
        }
        val base64String = additionalDataReversed + "=".repeat(paddingNeeded)
        // The decoded text is split on ';' into "key=value" entries.
        val entries = Base64.decode(base64String).decodeToString().split(";")
        val details: MutableMap<String, Any> = mutableMapOf()
        for(i in 0..entries.size-1){
            // Every entry must contain '='; limit = 2 keeps any further '=' inside the value.
            val pair = entries[i].split("=", limit = 2)
            details[pair[0]] = pair[1]
        }
        // Shrink the amount font as the amount text gets longer
        var amountFontSize = 36
        if ("$amount PLN".length > 4) {
            // E.g. amount 12.5 gives "12.5 PLN", length 8, so the size is 36 - (8*2-6) = 26.
            amountFontSize -= "$amount PLN".length*2-6
        }
        Button(
            onClick = AppCardItemClick(ctx, index, data),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0x00000000)
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            // Receives the parsed pairs and the computed amount font size for this row.
            AppCardRow(index, details, data, amount, Ref.IntRef().apply { element = amountFontSize })
        }
        RoundedDivider(thickness = 2.dp)
    }
}

package pl.bravilix.nbank

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

lateinit var fin: () -> Unit

/**
 * Starts as a placeholder map with one empty-string key, so until it is replaced every history
 * card shows a single blank 24dp scope line.
 */
var scopes: MutableState<Map<String, Any>> = mutableStateOf(mapOf("" to mapOf("" to "")))
var nbahist: MutableState<List<Map<String, Any>>> = mutableStateOf(listOf(mapOf("" to "")))

@Composable
fun NoroBankScreen() {
    val gradient = Brush.horizontalGradient(listOf(Color(0xFF394555), Color(0xFF181F28)))
    Box(Modifier.fillMaxSize().background(gradient).padding(16.dp), contentAlignment = Alignment.Center) {
        AppCard()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppCard() {
    var isWorking by remember { nem }
    var loaddialog by remember { lockdialog }
    val ctx = LocalContext.current

    // Reading through the delegate subscribes this composable, so assigning a new map to scopes
    // elsewhere recomposes the list.
    var scpdata by scopes
    // Same for nbahist: only assigning a new list triggers recomposition.
    var data by nbahist

    Column(
        modifier =Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(1f).fillMaxHeight(1f).clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF748CAB)).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            bktopbar("NBPNA Request history", fin)
            RoundedDivider()
            Spacer(Modifier.height(16.dp))
            LazyColumn {
                // The single empty placeholder entry means there is no history yet
                if (data != listOf(mapOf("" to ""))) items(data.size) {
                    // Each entry must hold String values under "nbpnakey" and "expdate"; a missing
                    // key or another type makes the casts below throw during composition or on
                    // click.
                    val entry = data[it]
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        shape = MaterialTheme.shapes.medium,
                        modifier = Modifier.padding(8.dp).fillMaxWidth(),
                        onClick = {
                            val intent = Intent(ctx, NBPNARequestActivity::class.java)
                            intent.putExtra("token", entry["nbpnakey"] as String)
                            intent.putExtra("fr", true)
                            ctx.startActivity(intent)
                        },
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(
                                    entry["nbpnakey"] as String,
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                                    color = Color(0xFFE0E0E0),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(top = 16.dp)
                                )

                                Icon(
                                    Icons.Default.NorthEast,
                                    contentDescription = "Restore app",
                                    tint = Color(0xFFE0E0E0)
                                )
                            }

                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                            ) {
                                // The weights split the row 0.3 to 1. On a 260dp row the label
                                // gets 60dp and the value 200dp.
                                Text(
                                    text = "Expiry Date:",
                                    color = Color(0xFFE0E0E0),
                                    modifier = Modifier.weight(0.3f)
                                )

                                Text(
                                    text = (entry["expdate"] as String),
                                    color = Color(0xFF89909A),
                                    modifier = Modifier.weight(1f)
                                )
                            }

                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                            ) {
                                Text(
                                    text = "Scopes:",
                                    color = Color(0xFFE0E0E0),
                                    modifier = Modifier.weight(0.3f)
                                )

                                FlowRow(
                                    modifier = Modifier.weight(1f)
                                ) {
                                    // Keys come from the shared scopes map rather than from the
                                    // entry, so every card lists the same scopes.
                                    scpdata.keys.toList().forEach {
                                        Text(
                                            text = it,
                                            color = Color(0xFF89909A),
                                            modifier = Modifier.height(24.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else item {
                    // Shown only when the list equals the placeholder, as a single item in place
                    // of the rows.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            Icons.Default.FilterNone,
                            contentDescription = "No history",
                            tint = Color(0xFFE0E0E0),
                            modifier = Modifier.size(64.dp)
                        )

                        Text(
                            text = "No temporary keys found",
                            color = Color(0xFF89909A),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 16.dp)
                        )
                    }
                }
            }
        }

    }
}

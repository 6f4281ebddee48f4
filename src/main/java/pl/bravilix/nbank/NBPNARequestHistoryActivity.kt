/*
 * Shows the user's NBPNA request history as a list of cards, and tapping a card reopens that
 * request. onCreate locks portrait, stores finish() in fin, and launches one coroutine that
 * fetches the type-code reply's scopes and then the history, writing them into the file-level
 * states scopes and nbpnaHistory. AppCard reads both states, so the list redraws when either is
 * given a new value. Because these states live at file level, a new instance of the screen starts
 * with whatever the last one loaded. Some aprc reply codes call startFresh and stop the coroutine,
 * and other failures show the reply's Message as a toast.
 */
package pl.bravilix.nbank

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class NBPNARequestHistoryActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // fin is file-level and is replaced on each onCreate, so the lambda that bktopbar receives
        // in AppCard finishes the most recently created instance of this activity.
        fin = { finish() }
        // Block screenshots and screen recording except for test accounts
        if (!testacc) {
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        // One client per launch, closed by the coroutine's completion handler whether it returns
        // early, finishes or throws.
        val client: HttpClient = HttpClient()
        val mapper: ObjectMapper = jacksonObjectMapper()
        // Both requests run in order on the main dispatcher. The history request is sent even when
        // the type-code reply is not 200, unless that reply restarts the app.
        GlobalScope.launch(Dispatchers.Main + requestFailed(this)) {
            val typeCodesText = client.prepareRequest {
                url("https://api.bank.example/nbank/mobileapi/v1/nbpna/typecodes?is=443")
                headers {
                    append("X-NBICC",htpiccode())
                }
                method = HttpMethod.Get
            }.execute().body<String>()
            // Read as an untyped map, Jackson gives JSON integers in int range as Int, which lets
            // the when below match the literal 200 and the aprc comparisons match.
            val typeCodesData: Map<String, Any> = mapper.readValue<Map<String, Any>>(typeCodesText)
            val msg: Any? = typeCodesData["Message"]
            when (typeCodesData["EmersollyResponseCode"]) {
                200 -> {
                    // If scopes is missing or not an object, this cast throws, the coroutine ends
                    // here, and the history request is never sent.
                    scopes.value = typeCodesData["scopes"] as Map<String, Any>
                }
                else -> {
                    // Only this one aprc value stops the coroutine here. Any other non-200 reply,
                    // including codes that the history branch ends on, only shows Message and lets
                    // the history request go out.
                    if (typeCodesData["aprc"]==403766) {

                        startFresh(this@NBPNARequestHistoryActivity)
                        return@launch
                    }
                    // A missing Message shows as the text "null".
                    Toast.makeText(this@NBPNARequestHistoryActivity,msg.toString(),Toast.LENGTH_LONG).show()
                }
            }
            // Unlike the type-code request, this one also sends the Authorization header built
            // from UTkn.
            val historyText = client.prepareRequest {
                url("https://api.bank.example/nbank/mobileapi/v1/nbpna/history")
                headers {
                    append("X-NBICC", htpiccode())
                    append("Authorization", "$UTkn")
                }
                method = HttpMethod.Get
            }.execute().body<String>()
            val historyData: Map<String, Any> = mapper.readValue<Map<String, Any>>(historyText)
            val historyMsg: Any? = historyData["Message"]
            when (historyData["EmersollyResponseCode"]) {
                200 -> {
                    // A missing or non-list history becomes an empty list instead of throwing.
                    // Erasure means the cast checks only for a List, not that its elements are
                    // maps. For example, [] or [{}] is dropped by the check below, while a list
                    // holding one empty and one filled entry is published whole.
                    val history = historyData["history"] as? List<Map<String, Any>> ?: emptyList()
                    // Only publish the history if at least one entry carries data
                    if (history.isNotEmpty() && history.any { it.isNotEmpty() }) {
                        // Otherwise nbpnaHistory keeps its previous value.
                        nbpnaHistory.value = history
                    }

                }
                else -> {
                    // These checks run in order. Each listed aprc value calls startFresh and ends
                    // the coroutine, and only the 401403/403403 pair shows a toast first. Any
                    // other code falls through to the Message toast.
                    if (historyData["aprc"]==403766) {

                        startFresh(this@NBPNARequestHistoryActivity)
                        return@launch
                    }
                    if (historyData["aprc"]==401766) {
                        startFresh(this@NBPNARequestHistoryActivity)
                        return@launch
                    }
                    if (historyData["aprc"]==401403 || historyData["aprc"]==403403) {
                        Toast.makeText(this@NBPNARequestHistoryActivity,"Session expired.",Toast.LENGTH_SHORT).show()
                        startFresh(this@NBPNARequestHistoryActivity)
                        return@launch
                    }
                    if (historyData["aprc"]==403454) {
                        startFresh(this@NBPNARequestHistoryActivity)
                        return@launch
                    }
                    Toast.makeText(this@NBPNARequestHistoryActivity,historyMsg.toString(),Toast.LENGTH_LONG).show()
                }
            }
        }.invokeOnCompletion { client.close() }
        // Content is set at once, before either request finishes. The requests update scopes and
        // nbpnaHistory later, on the main thread.
        setContent {
            NoroBankScreen()
            // Called from inside the content lambda, so it runs each time that lambda composes,
            // not once in onCreate.
            setStatusBarColor()
        }
    }

    /**
     * Paints the status bar in the card colour and asks for light icons. On API 30+ it clears
     * APPEARANCE_LIGHT_STATUS_BARS (value 0 under that mask). Below that it assigns
     * systemUiVisibility, which replaces any flags already set with LAYOUT_FULLSCREEN alone.
     */
    private fun setStatusBarColor() {
        val window = window
        window.statusBarColor = Color(0xFF748CAB).toArgb()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

/**
 * Reading fin before any onCreate would throw UninitializedPropertyAccessException. AppCard is
 * private to this file and composed only through this activity's setContent, which runs after fin
 * is assigned.
 */
private lateinit var fin: () -> Unit

/**
 * These states belong to the process, not to an activity instance. They start as single-entry
 * placeholders and outlive this screen. AppCard compares nbpnaHistory with an equal placeholder
 * list to decide whether to show the empty view.
 */
var scopes: MutableState<Map<String, Any>> = mutableStateOf(mapOf("" to mapOf("" to "")))
var nbpnaHistory: MutableState<List<Map<String, Any>>> = mutableStateOf(listOf(mapOf("" to "")))

@Composable
private fun NoroBankScreen() {
    val gradient = Brush.horizontalGradient(listOf(Color(0xFF394555), Color(0xFF181F28)))
    Box(Modifier.fillMaxSize().background(gradient).padding(16.dp), contentAlignment = Alignment.Center) {
        AppCard()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppCard() {
    var name by remember { nem }
    var showLockDialog by remember { lockdialog }
    val ctx = LocalContext.current

    // Reading scopes through delegation subscribes AppCard to it. Only assigning a new map
    // triggers recomposition, because the map itself is not observable.
    var scopeData by scopes
    // Same for nbpnaHistory: only assigning a new list triggers recomposition.
    var data by nbpnaHistory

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
                    val entry = data[it]
                    // A tap opens NBPNARequestActivity with the entry's nbpnakey as the "token"
                    // extra and "fr" set to true. nbpnakey must be a String, or the as cast throws
                    // both here and when the title is drawn.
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
                                // With weights 0.3 and 1, the label gets 0.3/1.3 (about 23%) of
                                // the row and the value gets the other 77%. The Scopes row uses
                                // the same split, so both values start at the same x.
                                Text(
                                    text = "Expiry Date:",
                                    color = Color(0xFFE0E0E0),
                                    modifier = Modifier.weight(0.3f)
                                )

                                // expdate is shown exactly as the reply sends it, with no date
                                // parsing. A missing or non-string value makes the cast throw.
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
                                    // This lists the keys of the shared scopes map, not anything
                                    // from the entry, so every card shows the same scopes. For
                                    // example, scopes {"read": …, "pay": …} puts "read" and "pay"
                                    // on each card, wrapping to a new line when the weighted width
                                    // runs out.
                                    scopeData.keys.toList().forEach {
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
                    // This is the one item shown while history still equals the placeholder, which
                    // includes the time before the first history reply of the process arrives.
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

/*
 * Builds the settings screen in Compose. The activity hands NoroBankScreen to showScreen, which
 * draws a gradient backdrop around AppCard. AppCard shows the user's name, the rows that
 * settingsRows yields for sections 0 and 1 (drawn by settingsSection), and a button from
 * deactivateButton. Deactivation runs in two steps driven by two remembered flags: the confirm
 * dialog lowers its own flag and raises the PIN flag, and a non-empty PIN reaches deactivateApp.
 * deactivateApp sends the PIN and the stored token to the deactivate endpoint, then calls
 * startFresh on success or on the listed session codes.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.res.painterResource
import androidx.fragment.app.FragmentActivity
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Activity whose onCreate only sets the settings UI as its content and holds no state of its own.
 */
class SettingsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showScreen { NoroBankScreen() }
    }
}

@Composable
private fun NoroBankScreen() {
    // Runs left to right from the lighter blue-grey to the darker one, filling the whole box
    // behind the padded card.
    val gradientBrush = Brush.horizontalGradient(
        colors = listOf(Color(0xFF394555), Color(0xFF181F28))
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradientBrush)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}

/**
 * Maps a section index to its rows, and each row's click starts an activity from ctx. Index 0
 * gives the login row and 1 the request history row. Any other index, such as 2 or -1, falls
 * through to the empty list, so settingsSection then draws nothing for it.
 */
private fun settingsRows(section: Int, ctx: Context): List<SettingsRow> {
    when (section) {
        0 -> {
            return listOf(
                SettingsRow(
                    "Login and authorisation",
                    "Access to the app, fingerprint login",
                    R.drawable.bfingerprint
                ) {
                    val intent = Intent(ctx, AppAccessActivity::class.java)
                    ctx.startActivity(intent)
                },
            )
        }

        1 -> {
            return listOf(
                SettingsRow(
                    "NBPNA history",
                    "Detailed request history",
                    R.drawable.check_circle
                ) {
                    val intent = Intent(ctx, NBPNARequestHistoryActivity::class.java)
                    ctx.startActivity(intent)
                }
            )
        }
    }

    return listOf()
}

@Composable
private fun AppCard() {
    // remember keeps the same state holders across recompositions, so the header text below
    // re-reads both values on each pass.
    var surname by remember { surnam }
    var name by remember { nem }
    // On the normal path at most one dialog flag is true at a time, because confirming lowers the
    // first flag in the same step that raises the second.
    var showDeactivateConfirm by remember { mutableStateOf(false) }
    var showDeactivatePin by remember { mutableStateOf(false) }
    val context = LocalContext.current
    var ffs by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(1.0f)
                .fillMaxHeight(1.0f)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF748CAB))
                .padding(16.dp)) {
            Column() {
                Text(
                    text = "$name $surname",
                    color = Color.Companion.Black,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Companion.Bold,
                    fontFamily = font
                )
            }
            Spacer(modifier = Modifier.Companion.height(16.dp))
            RoundedDivider()
            Spacer(modifier = Modifier.Companion.height(16.dp))
            // The last item reports its clicks through showDeactivateConfirm, which opens the
            // confirm dialog below.
            LazyColumn() {
                // items(2) emits indexes 0 and 1, matching the two sections settingsRows knows. A
                // larger count adds sections that draw nothing unless settingsRows gains a branch
                // for them.
                items(2) {
                    settingsSection(context, it)
                }
                item {
                    deactivateButton { showDeactivateConfirm = true }
                }
            }
        }
    }
    if (showDeactivateConfirm) {
        // Only a confirmed result moves on. Both flags change in one callback, so the confirm
        // dialog leaves as the PIN dialog enters.
        confirmDialog(
            true,
            onDismiss = { showDeactivateConfirm = false },
            onResult = { confirmed ->
                if (confirmed) {
                    showDeactivateConfirm = false
                    showDeactivatePin = true
                }
            },
            "Yes",
            "No",
            "Are you sure you want to deactivate the app?"
        )
    }
    if (showDeactivatePin) {
        // An empty key sends no request. Any other string goes to deactivateApp as the pin.
        PINDialog(
            context = context,
            showDialog = true,
            onDismiss = { showDeactivatePin = false },
            onSubmit = { challengeKey -> if(challengeKey != "") deactivateApp(context, challengeKey = challengeKey) },
            promptText = "Are you sure you want to deactivate the app?"
        )
    }
}

/**
 * Needs the saved token. A missing uToken reads back as the default "nil" and sends the user to
 * startFresh without any network call.
 */
private fun deactivateApp(context: Context, challengeKey: String) {
    val sharedPreferences = context.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
    val authentication = sharedPreferences.getString("uToken","nil")
    if(authentication == "nil") {
        startFresh(context)
        return
    }
    // A new client is made for each call. invokeOnCompletion below closes it whether the coroutine
    // ends normally, fails or is cancelled.
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    // The body is a one-field JSON object; for example, a key 1234 gives {"pin":"1234"}.
    val requestBody = mapper.writeValueAsString(mapOf("pin" to challengeKey))

        // Runs on the main dispatcher, so the Toasts and startFresh calls below run on the UI
        // thread while post suspends. requestFailed(context) is added to the coroutine context.
        GlobalScope.launch(Dispatchers.Main + requestFailed(context)) {
            val response = client.post("https://api.bravilix.pl/nbank/mobileapi/v1/deactivate") {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
                headers {
                    append("Authorization", "Bearer $authentication")
                }
            }
            val responseText = response.body<String>()
            // The body must parse as a JSON object. Jackson turns its small whole numbers into
            // Integer values, so the == checks against Int literals below can match them.
            val data: Map<String, Any> = mapper.readValue(responseText)
            val msg = data["Message"]
            // Checked in order: code 200 first, then two aprc codes that go straight to
            // startFresh, then two that show a session notice before startFresh. Anything else
            // shows Message, or the text "null" if it is absent, and leaves the user on this
            // screen.
            if (data["EmersollyResponseCode"] == 200) {
                startFresh(context)
            } else if (data["aprc"] == 403766 || data["aprc"] == 401766){
                startFresh(context)
            } else if (data["aprc"] == 401403 || data["aprc"] == 403403) {
                Toast.makeText(context, "Session expired.", Toast.LENGTH_SHORT).show()
                startFresh(context)
            } else { Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show() }
        }.invokeOnCompletion { client.close() }
}

/**
 * One settings button: title and extensionText are its two text lines, imageRes is the drawable id
 * for its icon, and func runs on click.
 */
private data class SettingsRow (
    val title: String,
    val extensionText: String,
    val imageRes: Int,
    val func: () -> Unit
)

// The rows of settings section index, each opening its screen.
@Composable
private fun settingsSection(ctx: Context, index: Int) {
    /**
     * Each row becomes a full-width button with the icon first. The weighted column then takes the
     * remaining width, so long text wraps instead of pushing the icon aside.
     */
    settingsRows(index, ctx).forEach { row ->
        Button(
            onClick = row.func,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xBF000000))
        ) {
            Image(painter = painterResource(id = row.imageRes), contentDescription = null, modifier = Modifier.size(32.dp))
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(row.title, color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font)
                Text(row.extensionText, color = Color(0xFF748CAB), fontSize = 12.sp, fontFamily = font)
            }
        }
    }
}

// The deactivation row.
@Composable
private fun deactivateButton(onClick: () -> Unit) {
    // Uses a red container, unlike the dark section rows, and only passes the click to the caller.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFBF1847))
    ) {
        Text("Deactivate the app", color = Color.Black, fontSize = 18.sp, fontFamily = font)
    }
}

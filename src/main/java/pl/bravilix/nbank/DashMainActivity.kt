/*
 * Loads the signed-in user's account data from a bank API and shows it on a Compose dashboard.
 * onCreate starts fetchUserData on the main dispatcher and shows NoroBankScreen at once. The
 * screen reads top-level MutableState holders that start as "Loading..." and recompose when
 * fetchUserData fills them. fetchUserData parses the JSON reply into a map, stores it in userdata,
 * and then either copies account fields into the states or, on any other response code, chooses
 * between startFresh and a toast by the aprc value. AppCard lays out the balance, a copyable
 * account number, up to five transactions and the navbar, and adds a lock confirmation while
 * lockdialog is true.
 */
package pl.bravilix.nbank

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import io.ktor.http.HeadersBuilder
import io.ktor.util.flattenEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod

private var userToken = ""
/**
 * Holds the whole parsed reply, whether or not it succeeded; it stays null until the first reply
 * has been parsed.
 */
internal var userdata: Map<String, Any>? = null
/**
 * These holders start as "Loading..." so the UI shows a placeholder until fetchUserData writes the
 * real values.
 */
internal var nem: MutableState<String> = mutableStateOf("Loading...")
internal var surnam: MutableState<String> = mutableStateOf("Loading...")
private var balance: MutableState<String> = mutableStateOf("Loading...")
private var iban = mutableStateOf("Loading...")
/**
 * Starts empty, so the transaction list shows no rows before data arrives.
 */
private var trans: MutableState<List<Map<String, Any>>> = mutableStateOf(emptyList())
/**
 * While true, AppCard composes the lock confirmation dialog; the dialog's dismiss callback sets it
 * back to false.
 */
internal var lockdialog = mutableStateOf(false)
// The X-NBICC and Authorization headers of FetchUserDataHeaders, made anew for each request.
private val requestHeaders get() = HeadersBuilder().also(FetchUserDataHeaders).build().flattenEntries()

class DashMainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The coroutine is combined with requestFailed(this) in its context. Because it runs on
        // the main dispatcher, it cannot run before onCreate returns, so the screen first appears
        // with placeholders.
        GlobalScope.launch(Dispatchers.Main + requestFailed(this@DashMainActivity)) { fetchUserData(this@DashMainActivity) }
        showScreen { NoroBankScreen() }
    }
}

suspend fun fetchUserData(ctx: Context)
{
    // A new client is made for each call and closed once the body has been read.
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    val response: HttpResponse = client.request("https://api.bank.example/nbank/mobileapi/v1/userdata") {
        headers { 
            for ((key, value) in requestHeaders) { 
                append(key, value) 
            }
        }
        method = HttpMethod.Get
    }
    // The body is read fully as text before client.close(), so parsing works on a plain string.
    val responseText = response.body<String>()
    client.close()
    // By default Jackson maps JSON integers that fit into Int values. For example,
    // "EmersollyResponseCode":200 becomes Int 200, so it equals the literal 200, and the aprc
    // comparisons below match the same way.
    val responseMap: Map<String, Any> = mapper.readValue(responseText, object : TypeReference<Map<String, Any>>() {})
    userdata = responseMap
    val message = responseMap["Message"]
    // Only a code equal to 200 counts as success; a missing key or any other value takes the else
    // branch.
    if(responseMap["EmersollyResponseCode"] == 200)
    {
        // Each cast needs the field to be present with that type. A missing or non-string value
        // throws here, and the states after it keep their old values.
        iban.value = responseMap["account_number"] as String
        balance.value = responseMap["money"] as String
        nem.value = responseMap["uname"] as String
        surnam.value = responseMap["usurname"] as String
        // The same list goes both to transactions and to trans; trans is the one this screen's
        // list reads.
        transactions.value = (responseMap["transactions"] as List<Map<String, Any>>)
        trans.value = (responseMap["transactions"] as List<Map<String, Any>>)
    }
    else
    {
        // The codes 403766, 401766 and 403454 go straight to startFresh with no message. 401403
        // and 403403 show "Session expired." first. Any other code shows the server's Message as a
        // long toast, which reads "null" when that key is absent.
        if(responseMap["aprc"] == 403766 || responseMap["aprc"] == 401766)
            startFresh(ctx)
        else if(responseMap["aprc"] == 401403 || responseMap["aprc"] == 403403)
        {
            Toast.makeText(ctx, "Session expired.", Toast.LENGTH_SHORT).show()
            startFresh(ctx)
        }
        else if(responseMap["aprc"] == 403454)
            startFresh(ctx)
        else
            Toast.makeText(ctx, message.toString(), Toast.LENGTH_LONG).show()
    }
}
/**
 * Fills the screen with a horizontal gradient and centres AppCard inside it, with padding that
 * clears the navigation bar.
 */
@Composable
private fun NoroBankScreen(
) {

    val background = Brush.horizontalGradient(
        colors = listOf(
            Color(0xFF394555),
            Color(0xFF181F28)
        )
    )

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()


    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(16.dp)
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}
/**
 * If the clipboard service cannot be obtained, nothing is copied; the clip carries the label "User
 * Account Number".
 */
private fun copyToClipboard(context: Context, text: String) 
{
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    val clip = ClipData.newPlainText("User Account Number", text)
    clipboard?.setPrimaryClip(clip)
}
@Composable
private fun AppCard() {

    val anotherWarmGray = Color(0xFF748CAB)

    // remember wraps the existing top-level state objects rather than new ones. Composition
    // therefore observes the same holders that fetchUserData writes, and reading .value triggers
    // recomposition.
    val balanceState = remember { balance }
    val ibanState = remember { iban }
    val nameState = remember { nem }

    val context = LocalContext.current
    val lockDialog = remember { lockdialog }
    val transState = remember { trans }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The inner card takes 90% of the height, which leaves room below it for the navbar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9F)
                .clip(RoundedCornerShape(24.dp))
                .background(anotherWarmGray)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            topbar(nameState.value, context)
            RoundedDivider()
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Welcome back!",
                fontSize = 36.sp,
                fontFamily = font,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Your balance:",
                fontSize = 24.sp,
                fontFamily = font,
            )
            // The balance string is shown as received with " PLN" appended, so before data arrives
            // it reads "Loading... PLN".
            Text(
                text = "${balanceState.value} PLN",
                fontSize = 26.sp,
                fontFamily = font,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(16.dp))
            RoundedDivider()
            // Copies whatever ibanState holds at tap time; that is "Loading..." if the data has
            // not arrived yet.
            Button(
                onClick = {
                    copyToClipboard(context = context, text = ibanState.value)
                },
                modifier = Modifier
                    .height(48.dp)
                    .padding(4.dp),
                shape = RoundedCornerShape(0.dp),
                colors = ButtonDefaults.buttonColors(Color.Transparent),
                contentPadding = PaddingValues(0.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                )
                {
                    Image(
                        painter = painterResource(R.drawable.duplicate),
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp)
                    )
                    Text(
                        text = ibanState.value,
                        color = Color.Black,
                        fontFamily = font,
                        fontSize = 12.sp
                    )
                }
            }
            RoundedDivider()
            // Show at most five recent transactions
            var rowCount = 5
            // This gives rowCount = min(5, size). With 3 transactions it shows 3 rows (indexes
            // 0–2); with 12 it shows only indexes 0–4; with an empty list it shows no rows.
            if(transState.value.size < rowCount)
            {
                rowCount = transState.value.size
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Recent transactions",
                color = Color.Black,
                fontFamily = font,
                fontSize = 18.sp
            )
            LazyColumn() {
                // Each row shows one transaction and opens its details when tapped.
                items(rowCount) { index ->
                    AppCardItemContent(context, transState)(this, index)
                }
            }
        }

        navbar(context, 0)
    }

    // The dialog is composed only while the flag is true. Its dismiss lambda clears the flag, and
    // its result lambda calls lockApp only when it receives true.
    if(lockDialog.value)
    {
        confirmDialog(
            true, 
            {lockDialog.value = false},
            {isConfirmed -> if(isConfirmed) lockApp(context) },
            "Yes",
            "No",
            "Are you sure you want to lock the app?"
            )
    }
}

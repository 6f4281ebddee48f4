/*
 * Shows the Apekaner utilities screen: a blue card with a top bar, a title and a two-column grid
 * of tiles that open other activities, followed by the nav bar and an optional lock confirmation.
 * Each grid cell asks gridItems for the list at its index and uses the first entry for the icon,
 * label and click action. getApeCode fetches a code with the session token and stores the spaced
 * code, its expiry and a reset expired flag in top-level state. For certain aprc values it
 * restarts through startFresh instead. As a suspend function that shows toasts, it needs a
 * coroutine on a thread with a Looper.
 */
package pl.bravilix.nbank

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class ApekanerServicesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Unless testacc is set, FLAG_SECURE keeps this screen out of screenshots and recents
        // previews.
        if (!testacc) {
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE)
        }
        setContent {
            NoroBankScreen()
            setStatusBarColor()
        }
    }

    private fun setStatusBarColor() {
        window.apply {
            statusBarColor = Color(0xFF748CAB).toArgb()
            // From API 30 the light-status-bar bit is cleared, so the icons stay light. Older
            // versions set the layout-fullscreen flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.insetsController?.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                this.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
    }
}

/**
 * Top-level state shared by getApeCode and whatever composes it. The placeholder stays until a 200
 * response replaces it.
 */
private var apecode = mutableStateOf("XXX XXX")
private var codeExpired = mutableStateOf(false)
/**
 * exp holds the expiry exactly as the last response gave it, and codeExpired is set back to false
 * on each response.
 */
private var exp = mutableStateOf(0)

private suspend fun getApeCode(ctx: Context){
    val client= HttpClient()
    // The request is assembled by hand and run through HttpStatement.execute. The apply block then
    // reads the response body as a String.
    HttpStatement(HttpRequestBuilder().apply {
        url("https://api.service.example/nbank/mobileapi/v1/apecode")
        headers {
            append("X-NBICC",htpiccode())
            append("Authorization","${UTkn}")
        }
        method= HttpMethod.Get
    },client).execute().apply {
        val mapper=jacksonObjectMapper()
        val responseText=this.call.body<String>()
        val responseData : Map<String,Any> =
            mapper.readValue(responseText)
        val msg=responseData["Message"]

        // code and expiry are read before the response-code check, so every response must carry a
        // string code and an Int expiry, or a cast throws out of getApeCode. A code shorter than
        // three characters makes add(3, ...) throw. For example, "123456" becomes 1,2,3," ",4,5,6
        // and joins to "123 456".
        val codeChars=(responseData["code"] as String).toList().toMutableList<Any>()

        // split the code into two groups for display
        codeChars.add(3," ")

        // Jackson reads a JSON integer beyond Int range as a Long, and this cast then fails.
        exp.value=responseData["expiry"] as Int
        codeExpired.value=false

        // Only a 200 code publishes the new code. Other responses leave apecode unchanged,
        // although exp and codeExpired have already been written.
        if(responseData["EmersollyResponseCode"]==200) {

            apecode.value =codeChars.joinToString("")

        }else if(responseData["aprc"]==403766 || responseData["aprc"]==401766){
            startFresh(ctx)
        }else if(responseData["aprc"]==401403 || responseData.get("aprc")==403403){

            Toast.makeText(ctx, "Session expired.",Toast.LENGTH_SHORT).show()
            startFresh(ctx)
        }else if(responseData.get("aprc")==403454){
            startFresh(ctx)
        } else Toast.makeText(ctx, "${msg}",Toast.LENGTH_LONG).show()
    }
}

/**
 * navigationBarsPadding keeps the card and the nav bar clear of the system navigation bar.
 */
@Composable
private fun NoroBankScreen () {
    val gradient = Brush.horizontalGradient(
        listOf(
            Color(0xFF394555),
            Color(0xFF181F28)
        )
    )
    Box(modifier = Modifier
        .fillMaxSize()
        .background(gradient)
        .padding(16.dp)
        .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}

/**
 * Returns a one-element list for indexes 0 to 2 and an empty list otherwise, so callers must stay
 * within that range before reading element 0. Each func captures ctx and starts its activity only
 * when invoked, not when the list is built.
 */
private fun gridItems( index : Int,ctx:Context):List<ApekanerGridItem> =when(index){
    0 -> listOf(
        ApekanerGridItem(
            title = "ApeCode",
            imageRes = R.drawable.apecode,
            func = {
                ctx.startActivity(
                    Intent(
                        ctx,
                        ApeCodeActivity::class.java
                    )
                )
            }
        ),
    )
    1 -> listOf(
        ApekanerGridItem(
            title = "ApeCard",
            imageRes = R.drawable.apecode,
            func = {
                ctx.startActivity(
                    Intent(
                        ctx,
                        ApeCardActivity::class.java
                    )
                )
            }
        ),
    )
    2 -> listOf(
        ApekanerGridItem(
            title = "QTransfer",
            imageRes = R.drawable.apekaner,
            func = {
                ctx.startActivity(
                    Intent(
                        ctx,
                        DashTransferActivity::class.java
                    )
                )
            }
        ),
    )
    else -> emptyList()
}


@Composable
private fun AppCard(){
    // remember returns the top-level nem and lockdialog objects themselves. Writing
    // lockDialogState.value here therefore changes lockdialog wherever else it is read.
    val state = remember { nem }
    val lockDialogState = remember { lockdialog }
    val context = LocalContext.current
    Column (verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxSize()){

        // The card takes 90% of the column height and leaves the rest, after the 16 dp spacing,
        // for navbar.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxWidth(1f)
                .fillMaxHeight(0.9f)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF748CAB))
                .padding(16.dp)
        ) {
            topbar(state.value, context)
            RoundedDivider()

            Spacer(Modifier.height(16.dp))

            Text(
                text = "Apekaner Utilities",
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font,
            )

            Spacer(Modifier.height(16.dp))

            LazyVerticalGrid(
                columns = GridCells.Fixed(2), contentPadding = PaddingValues(2.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // items(2) builds cells for indexes 0 and 1 only, the ApeCode and ApeCard tiles.
                // Each cell uses the first entry of its list.
                items(2) { index ->
                    val gr = gridItems(index, context)
                    // A transparent square-cornered button with a 2 dp rounded black border forms
                    // each tile. The border comes after fillMaxSize, so it outlines the whole
                    // cell.
                    Button(
                        onClick = { gr[0].func() },
                        shape = RoundedCornerShape(0.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                            disabledContentColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(16.dp),
                        modifier = Modifier
                            .fillMaxSize()
                            .border(
                                width = 2.dp,
                                color = Color.Black,
                                shape = RoundedCornerShape(16.dp)
                            )
                    ) {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Image(
                                painter = painterResource(gr[0].imageRes),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp)
                            )
                            Text(gr[0].title, color = Color.Black, fontSize = 12.sp, fontFamily = font)
                        }
                    }
                }
            }
        }

        navbar(context,1)

        // The dismiss lambda is remembered per lockDialogState, so recomposition hands
        // confirmDialog the same instance.
        if (lockDialogState.value) {
            val onDismissrequest = remember(lockDialogState) {
                {lockDialogState.value=false}
            }
            // lockApp runs only when the callback receives true. A false result does nothing in
            // this lambda.
            confirmDialog(true,onDismissrequest,{
                if (it) lockApp(context)}, "Yes","No","Are you sure you want to lock the app?")
        }
    }
}

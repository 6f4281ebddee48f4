/*
 * Shows the user's transaction list in a portrait activity that can be protected from screenshots.
 * DashTransActivity sets up the window and hands off to NoroBankScreen, which draws the gradient
 * backdrop and AppCard. AppCard reads the file-level transactions state and decodes each row's
 * additional_data into key/value details. From those it builds one clickable row per transaction.
 * A click serializes the raw transaction map to JSON and starts DashTransDetailedActivity with it.
 * The navbar sits below the card, and the lock prompt appears whenever the shared lockdialog flag
 * is true.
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
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.databind.ObjectMapper
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class DashTransActivity: ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is left off
        // only when testacc is true.
        if(!testacc){
            this.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // setStatusBarColor runs inside the content lambda, so it is applied again each time this
        // root content recomposes, after NoroBankScreen has been emitted.
        setContent {
            NoroBankScreen()
            setStatusBarColor()
        }
    }
    /**
     * Paints the status bar in the card colour. On Android 11 and later, passing 0 for the
     * APPEARANCE_LIGHT_STATUS_BARS mask clears that flag, which gives light status-bar icons.
     * Older versions instead overwrite systemUiVisibility with SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
     * alone, replacing any other visibility flags.
     */
    private fun setStatusBarColor() {
        window.statusBarColor = Color(0xFF748CAB).toArgb()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controllerC = window.insetsController
            controllerC?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

/**
 * Holding the list as Compose state makes writes to transactions.value recompose AppCard. It is
 * filled from userdata["transactions"] when this file's top-level properties are first
 * initialised. At that moment userdata must be non-null and the entry must be a list of
 * string-keyed maps. A later change to userdata reaches this screen only through a write to
 * transactions.value.
 */
var transactions = mutableStateOf<List<Map<String, Any>>>(
    userdata!!["transactions"] as List<Map<String, Any>>
)

/**
 * Full-screen backdrop with a horizontal gradient, 16dp padding and navigation-bar insets, with
 * AppCard centred on top.
 */
@Composable
private fun NoroBankScreen() {
    val backgroundGradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFF394555), Color(0xFF181F28))
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundGradient)
            .padding(16.dp)
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        AppCard()

    }

}

@OptIn(ExperimentalEncodingApi::class)
@Composable
private fun AppCard() {
    // The same context starts DashTransDetailedActivity from row clicks and is passed to topbar,
    // navbar and lockApp.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The card takes 90% of the height, leaving the rest of the outer column for the navbar
        // below it.
        Column(
            modifier = Modifier
                .fillMaxWidth(1f)
                .fillMaxHeight(0.9f)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF748CAB))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // topbar receives nem's current value, read during composition, so a change to nem
            // recomposes the header.
            topbar(nem.value, context)
            RoundedDivider()

            Spacer(modifier = Modifier.height(16.dp))

            Text(text = "Your transactions", fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = font)
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = "Here you can see all your transactions.", fontSize = 16.sp, fontFamily = font)
            Spacer(modifier = Modifier.height(8.dp))
            LazyColumn() {
                if (transactions.value != null) {
                        // One item per transaction. The item index selects the row data shown here
                        // and also the map sent to the detail screen on click.
                        items(count=transactions.value.size) {
                            var amount=transactions.value[it]["amount"]
                            // additional_data is reversed, unpadded Base64 of "key=value;key=value"
                            var additionalData=transactions.value[it]["additional_data"].toString().reversed()
                            // Restores the padding stripped from the Base64 text. A 10-character
                            // string gives 10 % 4 = 2 and (4 - 2) % 4 = 2 pad characters. A length
                            // already divisible by 4 gives (4 - 0) % 4 = 0, so nothing is added.
                            val padding = (4 - additionalData.length % 4) % 4
                            additionalData = additionalData + "=".repeat(padding)
                            // Base64.decode throws on text that is still not valid Base64 after
                            // padding, so every transaction needs a well-formed additional_data
                            // value.
                            additionalData = Base64.decode(additionalData).decodeToString()
                            var entries=additionalData.split(";")
                            var details = mutableMapOf<String,Any?>()
                            // Splitting on the first '=' only keeps later '=' signs inside values,
                            // so "reason=a=b" stores "a=b". Pieces without '=' (such as an empty
                            // trailing piece) are skipped, and a repeated key keeps its last
                            // value.
                            for ( elem in entries){
                                if (elem.contains("=")) {
                                    var parts = elem.split("=", limit = 2)
                                    details[parts[0]] = parts[1]
                                }
                            }
                            // shrink the amount font for longer amounts
                            var amtSize=36
                            // Amounts of 5 or more characters lose 2*(length - 3) points of font
                            // size; shorter ones keep 36. For example, "-10.00" is 6 characters,
                            // so the size is 36 - (6*2 - 6) = 30. The amount is measured without
                            // any currency suffix.
                            if ("$amount".length>4){
                                amtSize-=("$amount".length*2-6)
                            }
                            // The row is a transparent, padding-free button, so its whole surface
                            // opens the detail screen. The click sends the raw transaction map,
                            // not the decoded details, serialized by Jackson as the "details"
                            // extra.
                            Button(
                                onClick = {
                                    var intent = Intent(context, DashTransDetailedActivity::class.java)
                                    intent.putExtra("details", ObjectMapper().writeValueAsString(transactions.value[it]))
                                    context.startActivity(intent)

                                },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0)),
                                contentPadding = PaddingValues(0.dp)

                            ) {
                                // tr_out rows name the receiver and tr_rec rows the sender, both
                                // taken from the decoded details. Any other type gives an empty
                                // button, so only the spacer shows for that item.
                                if (transactions.value[it]["transaction_type"]=="tr_out") {
                                    var user=details["receiver"]as String
                            // Shortens "First Last" to "First L.". The name needs at least two
                            // space-separated words and a non-empty second word, or the split
                            // indexing throws.
                            user=user.split(" ")[0]+" "+user.split(" ")[1][0]+"."
                            var reason=details["reason"]as String
                            // Reasons over 18 characters become their first 15 characters plus
                            // "...", 18 in total. For example, a 20-character reason keeps
                            // characters 0 to 14.
                            if (reason.length>18){
                                reason=reason.slice(0..14)+"..."
                            }
                                    // Dark rounded row with the icon and two text lines on the
                                    // left and the amount on the right, pushed apart by
                                    // SpaceBetween.
                                    Row(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(20.dp))
                                            .fillMaxWidth(1f)
                                            .background(Color(0xBF000000))
                                            .padding(8.dp)
                                            .height(48.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Row(
                                            horizontalArrangement = Arrangement.Start,
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            Image(
                                                painter = painterResource(id = R.drawable.exchange_alt),
                                                contentDescription = null,
                                                modifier = Modifier.size(48.dp)
                                            )
                                            Spacer(modifier = Modifier.width(6.dp))

                                            Column(
                                                verticalArrangement = Arrangement.Top,
                                                horizontalAlignment = Alignment.Start
                                            ) {
                                                Text(text = user, color = Color(0xFF748CAB), fontSize = 18.sp,fontFamily=font)
                                                Text(text = reason, color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily= font)
                                            }
                                        }
                                        // The amount is shown as stored, with no currency, in the
                                        // size computed above.
                                        Text("$amount", color = Color(0xFF748CAB), fontSize = amtSize.sp,fontFamily=font)


                                    }
                                }else if (transactions.value[it]["transaction_type"]=="tr_rec"){
                                    // Mirrors the tr_out branch but reads the sender instead of
                                    // the receiver; the same two-word name rule and 18-character
                                    // reason limit apply.
                                    var user=details["sender"]as String
                            user=user.split(" ")[0]+" "+user.split(" ")[1][0]+"."
                            var reason=details["reason"]as String
                            if (reason.length>18){
                                reason=reason.slice(0..14)+"..."
                            }
                                    Row(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(20.dp))
                                            .fillMaxWidth(1f)
                                            .background(Color(0xBF000000))
                                            .padding(8.dp)
                                            .height(48.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Row(
                                            horizontalArrangement = Arrangement.Start,
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            Image(
                                                painter = painterResource(id = R.drawable.exchange_alt),
                                                contentDescription = null,
                                                modifier = Modifier.size(48.dp)
                                            )
                                            Spacer(modifier = Modifier.width(6.dp))

                                            Column(
                                                verticalArrangement = Arrangement.Top,
                                                horizontalAlignment = Alignment.Start
                                            ) {
                                                Text(text = user, color = Color(0xFF748CAB), fontSize = 18.sp,fontFamily=font)
                                                Text(text = reason, color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily= font)
                                            }
                                        }
                                        Text("$amount", color = Color(0xFF748CAB), fontSize = amtSize.sp,fontFamily=font)


                                    }
                                }else if (transactions.value[it]["transaction_type"]==""){

                                }else if (transactions.value[it]["transaction_type"]==""){

                                }else{

                                }

                            }
                            // This gap follows every item, including items whose type produced an
                            // empty button.
                            Spacer(modifier = Modifier.height(8.dp))
                        }



                }else{
                    // In this branch, one orange message row whose click does nothing stands in
                    // for the list.
                    item{
                        TextButton(
                            onClick = { }, modifier = Modifier.padding(horizontal = 0.dp, vertical = 0.dp)

                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(1f).background(Color(191, 65, 0, 255), shape = RoundedCornerShape(20.dp)).padding(8.dp).height(48.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ){
                                Text("No transactions could be found. Make some transactions first.", color = Color.Black, fontSize = 18.sp,fontFamily=font)
                            }
                        }

                    }
                }

            }


        }
        navbar(context, currentDisplayCode = 3)
        // lockdialog is shared state. Dismissing only clears it, and a Yes result locks the app
        // through lockApp.
        if (lockdialog.value) {
            confirmDialog(
                showDialog = true,
                onDismiss = { lockdialog.value = false },
                onResult = { if (it){lockApp(context)} },
                confirmText = "Yes",
                titleText = "Are you sure you want to lock the app?"
            )
        }
    }
}

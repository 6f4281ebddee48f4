/*
 * Polls the bank's notifications endpoint each time this alarm fires, posts each returned item as
 * a system notification, then arms the next alarm about ten seconds ahead. onReceive launches the
 * poll and reschedules at once, so the next alarm is set before the network call has finished and
 * whether or not it succeeds. The poll sends the token saved in the userdata preferences. It runs
 * in a global coroutine on the main dispatcher and closes its own HTTP client when that coroutine
 * ends.
 */
package pl.bravilix.nbank

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.ActivityCompat
import androidx.core.app.ComponentActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.Calendar
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        showNotification(context)
        rescheduleAlarm(context)
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun showNotification(context: Context) {
        val httpClient = HttpClient()
        val objectMapper = jacksonObjectMapper()
        val sp = context.getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
        // If no token is stored, the fallback text "null" is sent as the Authorization header.
        val uToken = sp.getString("uToken", "null")
        // The channel created below and every builder use this one id, so all items share a single
        // channel.
        val channelId = "nba_combinedchannel"

        // A poll that fails (no connection, or an answer that is not the bank's JSON) posts nothing;
        // the next alarm, armed in onReceive, polls again.
        GlobalScope.launch(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> }) {
            val response = httpClient.get("https://api.nbank.example/nbank/mobileapi/v1/notifications") {
                contentType(ContentType.Application.Json)
                headers {
                    append("X-NBICC", htpiccode())
                    append("Authorization",uToken.toString())
                }
            }.body<String>()
            // The body is parsed as a generic map. Jackson yields an Int for a small JSON integer,
            // so the comparison with 200 can hold.
            val resp: Map<String, Any> = objectMapper.readValue(response)
            if (resp["EmersollyResponseCode"] == 200) {
                // Each entry needs string title and content fields. A missing or non-string field
                // fails its cast, which ends the coroutine and leaves the later entries unposted.
                val notifications = resp["notifications"] as List<Map<String, Any>>

                for (notification in notifications) {
                    // notify creates or replaces the notification with this id. A new value in 0
                    // until 100000 is drawn for each item.
                    var notificationId = Random.nextInt(0, 100000)

                    val title = notification["title"] as String
                    val content = notification["content"] as String

                    // Only the presence of the action key counts, not its value. Such items open
                    // MainActivity when tapped, and the others have no tap target.
                    val notificationBuilder = if (notification.containsKey("action")) {
                        val applicationIntent = Intent(context, MainActivity::class.java)
                        val pendingIntent = PendingIntent.getActivity(
                            context,
                            0,
                            applicationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(R.drawable.noro)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(pendingIntent)
                            .build()
                    } else {
                        NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(R.drawable.noro)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .build()
                    }

                    val notificationManager = NotificationManagerCompat.from(context)
                    // The channel is created again for every item. Creating an existing channel id
                    // does not reset the importance the user chose for it.
                    val channel = NotificationChannel(
                        channelId,
                        "Combined Notifications",
                        NotificationManager.IMPORTANCE_DEFAULT
                    ).apply {
                        description = "Channel for all notifications"
                        enableLights(true)
                        lightColor = Color(0xFF748CAB).toArgb()
                    }
                    notificationManager.createNotificationChannel(channel)

                    // Without the POST_NOTIFICATIONS grant the item is dropped, not queued. It
                    // appears only if a later poll returns it again.
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // A receiver's context is no Activity; MainActivity asks for the permission.
                        if (context is ComponentActivity) ActivityCompat.requestPermissions(
                            context,
                            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                            1
                        )
                    } else {
                        notificationManager.notify(notificationId, notificationBuilder)
                    }
                }
            }
        }.invokeOnCompletion { httpClient.close() }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent on every call, so the
     * new alarm replaces any pending one rather than adding a second.
     */
    fun rescheduleAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val nextAlarmTime = Calendar.getInstance()
        // Wall-clock time: an alarm handled at t arms the next one for t + 10 000 ms. The system
        // may deliver it later than that.
        nextAlarmTime.add(Calendar.SECOND, 10)

        // From API 31, setAndAllowWhileIdle lets the alarm fire during Doze. Older versions use
        // set, which Doze may defer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmTime.timeInMillis, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime.timeInMillis, pendingIntent)
        }
    }
}

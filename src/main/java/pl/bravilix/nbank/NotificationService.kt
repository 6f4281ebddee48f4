/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived reads
 * the title, message, image, token and uri entries from the data map and passes them to
 * showNotification. That method registers a high-importance channel and picks a tap action: open
 * MainActivity with the token, open the uri, or do nothing, with the token checked first. It can
 * then swap in a picture style before posting the notification.
 */
package pl.bravilix.nbank

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import java.net.URL
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
        }
        // Missing title or message keys fall back to fixed texts. Image, token and uri stay null
        // when absent, and those nulls decide the branch taken below.
        val title = remoteMessage.data["title"] ?: "Default Title"
        val message = remoteMessage.data["message"] ?: "Default Message"
        val imageUrl = remoteMessage.data["image"]
        val nbpnatoken = remoteMessage.data["nbpnatoken"]
        val urilink = remoteMessage.data["uri"]
        showNotification(title, message, imageUrl, nbpnatoken, urilink)
    }

    private fun showNotification(title: String, message: String, imageUrl: String?, nbpnatoken: String?, urilink: String?) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "nba_combinedchannel"
        val channelName = "Combined Notifications"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, channelName, importance)
        channel.enableLights(true)
        channel.lightColor = Color(0xFF748CAB).toArgb()
        // This runs for every message. Re-creating a channel id that already exists keeps any
        // settings the user has changed on it.
        notificationManager.createNotificationChannel(channel)
        // When both a token and a uri are present, the token wins. With neither, the notification
        // has no tap action and no auto-cancel.
        val notificationBuilder = if (nbpnatoken != null) {
            val intent = Intent(this, MainActivity::class.java).apply {
                // Tapping clears any existing task and starts MainActivity fresh, carrying the
                // token under the extra key nbatoken.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("nbatoken", nbpnatoken)
            }
            // Intents that differ only in extras are equal, so each token gets its own request code;
            // with one shared code FLAG_UPDATE_CURRENT would put the latest token into every earlier
            // notification.
            val pendingIntent = PendingIntent.getActivity(this, nbpnatoken.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.noro)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
        } else if (urilink != null) {
            val link = Intent(Intent.ACTION_VIEW, Uri.parse(urilink)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            // A shared request code is enough here because intents with different data uris are
            // not equal, so each link keeps its own PendingIntent.
            val pendingIntent = PendingIntent.getActivity(this, 0, link, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.noro)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
        } else {
            NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.noro)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        }
        imageUrl?.let {
            val imageUri = Uri.parse(it)
            // The content resolver opens no web links; those are fetched from the web.
            val imageStream = if (imageUri.scheme == "http" || imageUri.scheme == "https") URL(it).openStream() else contentResolver.openInputStream(imageUri)
            // use closes the stream even if decoding throws. Data that is not an image decodes to
            // null.
            val bitmap = imageStream.use { stream -> BitmapFactory.decodeStream(stream) }
            // A builder holds only one style, so this replaces the big-text style set in every
            // branch above.
            notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
        }
        // The id is the current milliseconds cut to an Int, so each post usually adds a new
        // notification. Two posts in the same millisecond share an id, and the later one replaces
        // the earlier.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }
}

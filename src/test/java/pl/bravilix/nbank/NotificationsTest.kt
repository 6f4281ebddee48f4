/*
 * Feeds payment-request pushes and alarm polls to the app and checks the notifications it posts
 * and where tapping them leads. Requests are created through the bank's admin endpoint, whose
 * answer carries both the request token and the data map that push hands to NotificationService as
 * a start command. Notifications are read from the Robolectric NotificationManager shadow, and
 * each content intent is unwrapped to its saved intent to compare the nbatoken extra with the
 * request token. Balances read back from the admin customer endpoint show whether approving or
 * declining moved money.
 */
package pl.bravilix.nbank

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationsTest : AppTest() {
    /**
     * Re-read on every access, so each check sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** What the platform does with a data message for this install: it starts the messaging service with it. */
    private fun push(data: Map<String, Any?>) {
        val intent = Intent(app, NotificationService::class.java)
        // Every value goes in as a string extra through toString, so a Uri is passed as its text
        // and a null value as the text null.
        data.forEach { (k, v) -> intent.putExtra(k, v.toString()) }
        // create then startCommand runs the service's onCreate and onStartCommand, with flags 0
        // and start id 1, before push returns.
        Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 1)
    }

    private fun paymentRequest(amount: String) =
        admin("POST", "/admin/payment-request", "username" to "10000001", "receiver" to ANNA_ACCOUNT, "amount" to amount, "reason" to "Gift")

    /** The push's notification is tapped: its intent starts the app, which asks for the PIN first. */
    private fun openRequestFromPush(amount: String): Map<String, Any?> {
        activatedAsJan()
        val request = paymentRequest(amount)
        push(request["data"] as Map<String, Any?>)
        // single() fails unless exactly one notification was posted; its PendingIntent's saved
        // intent must carry the request's token as nbatoken.
        val tapped = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(request["token"], tapped.getStringExtra("nbatoken"))
        launch(MainActivity::class.java, tapped)
        reach(PINActivity::class.java)
        keypad(JAN_PIN)
        tap("Continue")
        reach(NBPNARequestActivity::class.java)
        awaitText("You have a request to review")
        awaitText("Payment of $amount PLN")
        return request
    }

    @Test
    fun pushedRequestIsApprovedWithThePinAndThePaymentIsMade() {
        openRequestFromPush("12.50")
        awaitText("Gift")
        tap("Approve")
        awaitText("Are you sure you want to approve this operation?")
        keypad(JAN_PIN)
        tap("CONFIRM")
        awaitToast("Approved.")
        // Worked number: the same customer reads 1500.00 after a declined request, so approving
        // 12.50 must leave 1487.50.
        assertEquals("1487.50", admin("GET", "/admin/customer", "username" to "10000001")["money"])
    }

    @Test
    fun pushedRequestIsDeclinedAndNothingIsPaid() {
        val request = openRequestFromPush("30.00")
        tap("Decline")
        awaitText("Are you sure you want to decline this operation?")
        tap("Yes")
        awaitToast("Declined.")
        assertEquals("1500.00", admin("GET", "/admin/customer", "username" to "10000001")["money"])
        // Reopening the declined request by its token must show its final status.
        launch(NBPNARequestActivity::class.java, Intent(app, NBPNARequestActivity::class.java).putExtra("token", request["token"] as String).putExtra("fr", true))
        awaitText("Declined")

        val next = paymentRequest("4.00")
        // A fresh request opened during an outage must show only the no-connection message, with
        // neither status text, so no earlier request's state leaks into it.
        outage()
        launch(NBPNARequestActivity::class.java, Intent(app, NBPNARequestActivity::class.java).putExtra("token", next["token"] as String))
        awaitNoConnection()
        assertFalse(hasText("not awaiting anymore") || hasText("Declined"))
    }

    @Test
    fun eachRequestsNotificationOpensItsOwnRequest() {
        activatedAsJan()
        val first = paymentRequest("1.00")
        push(first["data"] as Map<String, Any?>)
        val second = paymentRequest("2.00")
        push(second["data"] as Map<String, Any?>)
        val opened = notifications.allNotifications.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("nbatoken") }
        // Compared as sets, so order does not matter; two distinct tokens are only found if the
        // second push did not replace the first notification.
        assertEquals(setOf(first["token"], second["token"]), opened.toSet())
    }

    @Test
    fun pushWithALinkOrAPictureIsShownWithIt() {
        push(mapOf("title" to "Offer", "message" to "See our offer", "uri" to "https://bank.example/offer"))
        val link = notifications.allNotifications.single()
        assertEquals(Intent.ACTION_VIEW, shadowOf(link.contentIntent).savedIntent.action)
        assertEquals("Offer", shadowOf(link).contentTitle)

        // The temporary file holds the app's own drawable, so the push can point at a local
        // picture through a file Uri.
        val picture = File.createTempFile("picture", ".png").apply { writeBytes(File("src/main/res/drawable/noro.png").readBytes()) }
        push(mapOf("title" to "News", "message" to "Hello", "image" to Uri.fromFile(picture)))
        val pictured = notifications.allNotifications.first { shadowOf(it).contentTitle == "News" }
        assertNotNull(pictured.extras.get("android.picture"))
        // A picture-only push, with no uri, is expected to post without a content intent.
        assertEquals(null, pictured.contentIntent)

        var fetched = 0
        // Port 0 lets the system pick a free port, which is read back below from web.address.
        val web = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // A response length of 0 makes the JDK server send the body chunked, so the image size
        // need not be known up front; fetched counts the requests.
        web.createContext("/news.png") { fetched++; it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(picture.readBytes()) } }
        web.start()
        try {
            push(mapOf("title" to "Web news", "message" to "Hello", "image" to "http://localhost:${web.address.port}/news.png"))
        } finally {
            web.stop(0)
        }
        // The server is stopped in finally right after push returns, so this count proves the
        // picture was downloaded during the push, exactly once.
        assertEquals(1, fetched)
        assertNotNull(notifications.allNotifications.first { shadowOf(it).contentTitle == "Web news" }.extras.get("android.picture"))
    }

    @Test
    fun alarmPostsEachPolledNotificationOnceAndArmsTheNextAlarm() {
        activatedAsJan()
        paymentRequest("5.00")
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java))
        await { notifications.allNotifications.takeIf { it.isNotEmpty() } }
        val posted = notifications.allNotifications.single()
        assertNotNull(posted.contentIntent)
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        // The next alarm must be set between 1 ms and 10 s from now.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..10_000)

        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java))
        letRun(1000)
        // A second poll that finds the same pending request must not post it again.
        assertEquals(1, notifications.allNotifications.size)

        outage()
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java))
        letRun(1000)
        // A poll during an outage adds no notification either.
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun appStartArmsTheFirstAlarm() {
        activatedAsJan()
        launch(MainActivity::class.java)
        reach(PINActivity::class.java)
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        // The alarm's PendingIntent must target AlarmReceiver, the receiver the test above calls
        // by hand.
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
    }
}

/*
 * Runs the app's activation in Robolectric from the welcome screen to the PIN screen and checks
 * the bank's side through the admin endpoint. The helpers are chained in one order:
 * startActivation fills the first form, throughEmailCode adds the e-mail code, and
 * setNewPinAndRestart finishes on the PIN screen. Between these steps, each test may stop on an
 * extra screen the bank asks for (security code, old device PIN, QR code). The other tests check
 * that a refused entry or an outage leaves the form in front.
 */
package pl.bravilix.nbank

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ActivationTest : AppTest() {
    private fun startActivation(username: String, surname: String) {
        launch(WelcomeActivity::class.java)
        tap("Continue")
        reach(Activation1Activity::class.java)
        type("Your username", username)
        type("Your surname", surname)
        tap("Continue")
    }

    /**
     * Asks the bank's mail channel for the code last sent to this username; if there is no "code"
     * string, the cast fails and so does the test.
     */
    private fun emailCode(username: String) = admin("GET", "/admin/mail", "username" to username)["code"] as String

    /** Activation by username up to the e-mail code, which the customer reads from the bank's e-mail. */
    private fun throughEmailCode(username: String, surname: String) {
        startActivation(username, surname)
        reach(Activation2EmailActivity::class.java)
        // The code is fetched only after the second screen is in front, so the bank has already
        // been asked to send it.
        type("Email code", emailCode(username))
        tap("Continue")
    }

    /** The new app PIN on the keypad, then the app is active and asks for that PIN. */
    private fun setNewPinAndRestart(pin: String) {
        // reach follows every Activity the app starts, so any confirmation screens between the
        // previous step and this one are passed through.
        reach(ActivationSetCodeActivity::class.java)
        awaitText("Please enter your new App PIN below.")
        keypad(pin)
        tap("Continue")
        reach(ActivatedActivity::class.java)
        // ActivatedActivity moves on only on this tap; after it the app restarts into PINActivity.
        tap("Press anywhere to continue")
        reach(PINActivity::class.java)
    }

    @Test
    fun usernameActivationBindsThisDeviceAndEndsOnThePinScreen() {
        throughEmailCode("30000003", "Wisniewski")
        setNewPinAndRestart("2468")

        // The bank's record of the bound device must carry the ANDROID_ID that AppTest.device
        // sets, and the push token the app stored in its preferences.
        val device = admin("GET", "/admin/customer", "username" to "30000003")["device"] as Map<*, *>
        assertEquals(DEVICE_ID, device["devid"])
        assertEquals(prefs("com.google.firebase.messaging.standin").getString("token", null), device["fcm"])
        // The PIN set during activation ("2468") is what now unlocks the app.
        keypad("2468")
        tap("Continue")
        reach(DashMainActivity::class.java)
        awaitText("80.00 PLN")
    }

    @Test
    fun accountSecurityCodeIsAskedWhenTheBankRequiresIt() {
        throughEmailCode("20000002", "Nowak")
        reach(Activation3HashCodeActivity::class.java)
        type("Account Security Code", "999999")
        tap("Continue")
        // "999999" is refused: any toast ends this wait and the screen stays, so the same field
        // takes the right code next.
        await { lastToast() }
        type("Account Security Code", "135790")
        tap("Continue")
        setNewPinAndRestart("1357")
    }

    @Test
    fun oldDevicePinHandsTheAccountOverAndRevokesTheOldDevice() {
        throughEmailCode("10000001", "Kowalski")
        reach(Activation3OldDeviceActivity::class.java)
        // The screen names the model of the device that was bound before.
        awaitText("from a device Pixel 7")
        // The old device's PIN is JAN_PIN, so this customer's account moves to DEVICE_ID.
        type("App PIN", JAN_PIN)
        tap("Continue")
        setNewPinAndRestart("8642")
        val device = admin("GET", "/admin/customer", "username" to "10000001")["device"] as Map<*, *>
        assertEquals(DEVICE_ID, device["devid"])
    }

    @Test
    fun wrongDetailsAndCodesAreRefusedWithTheBanksMessage() {
        startActivation("30000003", "Nobody")
        // The wrong surname is refused with a non-empty toast from the bank.
        assertTrue(await { lastToast() }.isNotEmpty())
        assertEquals(Activation1Activity::class.java, current.javaClass)

        type("Your surname", "Wisniewski")
        tap("Continue")
        reach(Activation2EmailActivity::class.java)
        // A made-up code "00000000" is refused and the e-mail screen stays.
        type("Email code", "00000000")
        tap("Continue")
        await { lastToast() }
        assertEquals(Activation2EmailActivity::class.java, current.javaClass)
    }

    @Test
    fun bankOutageDuringActivationIsToldAndTheFormStays() {
        // The outage is switched on before the first request, so the very first Continue fails.
        outage()
        startActivation("30000003", "Wisniewski")
        awaitNoConnection()
        // The loading indicator must go away, not spin forever.
        awaitGone("Loading, please wait...")
        assertEquals(Activation1Activity::class.java, current.javaClass)
    }

    /** A QR code that is not an activation code, as a picture the camera sees. */
    private fun otherQr(): File {
        // A 300×300 QR matrix of an ordinary link; it does not come from the bank's activation-qr
        // endpoint.
        val matrix = QRCodeWriter().encode("https://bank.example/promo", BarcodeFormat.QR_CODE, 300, 300)
        val picture = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        // Set modules become black (0) and empty ones white (0xFFFFFF), giving a picture a scanner
        // can read.
        for (x in 0 until 300) for (y in 0 until 300) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return File.createTempFile("other-qr", ".png").also { ImageIO.write(picture, "png", it) }
    }

    @Test
    fun qrActivationScansOnlineBankingsCodeAndIgnoresOtherCodes() {
        // Online banking creates a QR activation for this user; the answer holds the picture's
        // "file" path and the "code" to type later.
        val online = admin("POST", "/admin/activation-qr", "username" to "30000003")
        try {
            // For the first 3 s, the camera is pointed at the unrelated QR picture.
            System.setProperty("nbank.camera.image", otherQr().path)
            launch(WelcomeActivity::class.java)
            tap("Continue")
            reach(Activation1Activity::class.java)
            tap("Scan QR Code")
            reach(ActivationQRActivity::class.java)
            awaitText("Scan the QR code here")
            // Three seconds of scanning the wrong code must neither start a screen nor show the
            // loading text.
            letRun(3000)
            assertEquals(null, shadowOf(app).peekNextStartedActivity())
            assertTrue(!hasText("Loading, please wait..."))

            // Swapping the picture to the bank's QR lets the running scanner move on to
            // ActivationQR2Activity.
            System.setProperty("nbank.camera.image", online["file"] as String)
            reach(ActivationQR2Activity::class.java)
        } finally {
            // Cleared in finally so a failed assertion does not leave the camera picture set for
            // later tests.
            System.clearProperty("nbank.camera.image")
        }
        type("Activation code", online["code"] as String)
        tap("Continue")
        setNewPinAndRestart("3690")
    }
}

/*
 * Drives the PIN screen and the fingerprint prompt end to end, then checks which screen is current
 * or what the bank's admin endpoint reports. Each test sets the install up through AppTest
 * helpers, launches MainActivity and walks it to PINActivity or DashMainActivity. A wrong PIN, a
 * cancelled prompt or a bank outage must show a message and leave PINActivity open.
 */
package pl.bravilix.nbank

import android.hardware.biometrics.BiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.bravilix.nbank.standin.ShadowBiometricPromptStandIn

class LoginTest : AppTest() {
    @Test
    fun wrongPinShowsTheBanksMessageAndKeepsPinEntry() {
        activatedAsJan()
        launch(MainActivity::class.java)
        reach(PINActivity::class.java)
        keypad("9999")
        tap("Continue")
        awaitToast("Wrong PIN.")
        // A wrong PIN must not move off the PIN screen, so the same screen can take the correct
        // PIN next.
        assertEquals(PINActivity::class.java, current.javaClass)
        tap("X")
        keypad(JAN_PIN)
        tap("Continue")
        reach(DashMainActivity::class.java)
    }

    @Test
    fun lockingTheAppAsksAgainForThePin() {
        unlockedAsJan()
        lockFromTopbar()
        // The device map's state is the enum name set by the admin route, hence the lowercase
        // comparison; the cast throws if Jan has no active device.
        assertEquals("locked", (admin("GET", "/admin/customer", "username" to "10000001")["device"] as Map<*, *>)["state"].toString().lowercase())
    }

    @Test
    fun fingerprintKeyUnlocksAndAFailedPromptLeavesPinEntry() {
        enableFingerprintLogin()
        launch(MainActivity::class.java)
        reach(DashMainActivity::class.java)
        lockFromTopbar()

        tapPicture(0)
        // takeIf turns false into null, so the block yields a value only once the prompt is
        // showing.
        await { ShadowBiometricPromptStandIn.isShowing.takeIf { it } }
        ShadowBiometricPromptStandIn.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        awaitToast("Operation cancelled.")
        assertEquals(PINActivity::class.java, current.javaClass)

        tapPicture(0)
        fingerOnSensor()
        reach(DashMainActivity::class.java)
    }

    @Test
    fun bankOutageDuringPinAndFingerprintLoginIsToldAndPinEntryStays() {
        enableFingerprintLogin()
        launch(MainActivity::class.java)
        reach(DashMainActivity::class.java)
        lockFromTopbar()
        outage()
        keypad(JAN_PIN)
        tap("Continue")
        awaitNoConnection()
        awaitGone("Logging in...")
        tapPicture(0)
        fingerOnSensor()
        awaitNoConnection()
        awaitGone("Logging in...")
        assertEquals(PINActivity::class.java, current.javaClass)
    }

    @Test
    fun automaticPromptUnlocksWhenTheAppStarts() {
        enableFingerprintLogin()
        tap("Automatic fingerprint prompt (OFF)")
        awaitText("Automatic fingerprint prompt (ON)")
        assertTrue(prefs().getBoolean("uAFin", false))
        launch(MainActivity::class.java)
        reach(DashMainActivity::class.java)
        lockFromTopbar()
        // Unlike the test above, no picture is tapped here: with the automatic prompt on, the
        // prompt must come up by itself after locking.
        fingerOnSensor()
        reach(DashMainActivity::class.java)
    }
}

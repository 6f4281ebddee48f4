/*
 * Exercises the settings screens against the bank: deactivation, the app PIN change, turning
 * fingerprint login off and the NBPNA request history. Each test starts from settingsAsJan or
 * enableFingerprintLogin and checks the outcome in the app's preferences or in the admin customer
 * endpoint. The outage tests check that a failing call shows the no-connection message while the
 * screen or dialog that made it stays open.
 */
package pl.bravilix.nbank

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    @Test
    fun deactivationRevokesThisDeviceAndTheAppStartsAfresh() {
        settingsAsJan()
        tap("Deactivate the app")
        awaitText("Are you sure you want to deactivate the app?")
        tap("Yes")
        awaitText("To continue, enter your PIN below")
        keypad(JAN_PIN)
        tap("CONFIRM")
        reach(WelcomeActivity::class.java)
        // Both the local token and the bank's device record must be gone.
        assertFalse(prefs().contains("uToken"))
        assertEquals(null, admin("GET", "/admin/customer", "username" to "10000001")["device"])
    }

    @Test
    fun appPinIsChangedWithTheOldPinFirst() {
        settingsAsJan()
        tap("Login and authorisation")
        reach(AppAccessActivity::class.java)
        tap("Change app PIN")
        awaitText("Please enter your old PIN below.")
        keypad("1111")
        tap("CONFIRM")
        awaitToast("Wrong PIN.")
        // Four backspaces clear the four digits of the wrong 1111 before the right PIN is typed.
        repeat(4) { tap("←") }
        keypad(JAN_PIN)
        tap("CONFIRM")
        awaitText("Please enter your new PIN below.")
        keypad("97531")
        tap("CONFIRM")
        awaitToast("Your PIN has been set up!")

        // Relaunching and locking proves that unlocking now takes the new PIN 97531.
        launch(MainActivity::class.java)
        reach(DashMainActivity::class.java)
        lockFromTopbar()
        keypad("97531")
        tap("Continue")
        reach(DashMainActivity::class.java)
    }

    @Test
    fun bankOutageDuringAppAccessChangesIsToldAndTheDialogStays() {
        settingsAsJan()
        tap("Login and authorisation")
        reach(AppAccessActivity::class.java)
        tap("Fingerprint login (OFF)")
        keypad(JAN_PIN)
        outage()
        // The outage starts only after the PIN is typed, so it hits the CONFIRM call.
        tap("CONFIRM")
        awaitNoConnection()
        awaitGone("Setting up, please wait...")
        tap("CANCEL")

        tap("Change app PIN")
        awaitText("Please enter your old PIN below.")
        keypad(JAN_PIN)
        tap("CONFIRM")
        awaitNoConnection()
        // The outage from the fingerprint step is still on, so the first CONFIRM fails; the same
        // dialog's CONFIRM is then tried again and must reach the new-PIN step.
        outage(false)
        tap("CONFIRM")
        awaitText("Please enter your new PIN below.")
        keypad("97531")
        outage()
        tap("CONFIRM")
        awaitNoConnection()
        // The failed new-PIN call must leave the dialog on the new-PIN step.
        assertTrue(hasText("Please enter your new PIN below."))
        tap("CANCEL")
    }

    @Test
    fun bankOutageInSettingsAndRequestHistoryIsToldInsteadOfCrashing() {
        settingsAsJan()
        outage()
        tap("NBPNA history")
        reach(NBPNARequestHistoryActivity::class.java)
        awaitNoConnection()
        launch(SettingsActivity::class.java)
        tap("Deactivate the app")
        tap("Yes")
        keypad(JAN_PIN)
        tap("CONFIRM")
        awaitNoConnection()
        // A failed deactivation must not leave settings for the welcome screen.
        assertEquals(SettingsActivity::class.java, current.javaClass)
    }

    @Test
    fun fingerprintLoginIsDisabledAfterConfirming() {
        enableFingerprintLogin()
        tap("Fingerprint login (ON)")
        awaitText("Are you sure you want to disable fingerprint login?")
        tap("Yes")
        awaitText("Fingerprint login (OFF)")
        assertFalse(prefs().getBoolean("uFin", true))
    }

    @Test
    fun requestHistoryListsTheRequestsWithTheirScopes() {
        // The request is created before the history opens, so the first load must already list it;
        // tapping its token opens that request.
        val request = admin("POST", "/admin/payment-request", "username" to "10000001", "receiver" to ANNA_ACCOUNT, "amount" to "12.50", "reason" to "Gift")
        settingsAsJan()
        tap("NBPNA history")
        reach(NBPNARequestHistoryActivity::class.java)
        awaitText(request["token"] as String)
        awaitText("ec4NuGXo")
        tap(request["token"] as String)
        reach(NBPNARequestActivity::class.java)
        awaitText("Payment of 12.50 PLN")
    }
}

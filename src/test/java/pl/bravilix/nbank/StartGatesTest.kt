/*
 * Checks which screen MainActivity leads to for each start condition: no token, a locked or
 * unlocked session, a push token, a bank outage, a revoked token, an old version and no network.
 * Each test sets one condition on the device or the bank, launches MainActivity and waits for the
 * screen it reaches.
 */
package pl.bravilix.nbank

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartGatesTest : AppTest() {
    @Test
    fun freshInstallIsWelcomed() {
        launch(MainActivity::class.java)
        reach(WelcomeActivity::class.java)
        awaitText("Hi there!")
    }

    @Test
    fun lockedSessionAsksForThePin() {
        activatedAsJan()
        launch(MainActivity::class.java)
        reach(PINActivity::class.java)
        awaitText("To proceed, enter your app PIN.")
    }

    @Test
    fun unlockedSessionOpensTheDashboard() {
        unlockedAsJan()
        launch(MainActivity::class.java)
        reach(DashMainActivity::class.java)
    }

    @Test
    fun unlockedSessionStartedFromAPushOpensTheRequest() {
        unlockedAsJan()
        val request = admin("POST", "/admin/payment-request", "username" to "10000001", "receiver" to ANNA_ACCOUNT, "amount" to "3.00", "reason" to "Tea")
        launch(MainActivity::class.java, android.content.Intent(app, MainActivity::class.java).putExtra("nbatoken", request["token"] as String))
        reach(NBPNARequestActivity::class.java)
        awaitText("Payment of 3.00 PLN")
    }

    @Test
    fun bankOutageAtStartIsToldInsteadOfCrashing() {
        activatedAsJan()
        outage()
        launch(MainActivity::class.java)
        awaitNoConnection()
        // During an outage the app must stay on MainActivity rather than move on.
        assertEquals(MainActivity::class.java, current.javaClass)
    }

    @Test
    fun revokedTokenIsDroppedAndTheAppStartsAfresh() {
        // commit writes the token synchronously, so it is stored before MainActivity reads it.
        prefs().edit().putString("uToken", "revoked-or-unknown").commit()
        launch(MainActivity::class.java)
        reach(WelcomeActivity::class.java)
        assertFalse(prefs().contains("uToken"))
    }

    @Test
    fun olderAppIsSentToUpdate() {
        // 0.9.9 is below the 1.0.0 that the bank's /version answers unless bank.min.version is
        // set.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9.9"
        launch(MainActivity::class.java)
        reach(OutdatedAppActivity::class.java)
    }

    @Test
    fun noNetworkShowsNoInternet() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both the default-network flag and the active NetworkInfo are cleared, so the shadow
        // reports no network whichever of the two is asked.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch(MainActivity::class.java)
        reach(NoInternetActivity::class.java)
    }
}

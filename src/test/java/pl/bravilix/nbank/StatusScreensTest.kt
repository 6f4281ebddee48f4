/*
 * Opens the status, welcome and start screens directly and checks their text and what each button
 * starts.
 */
package pl.bravilix.nbank

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StatusScreensTest : AppTest() {
    @Test
    fun statusScreensShowAndTheirButtonRestartsTheApp() {
        listOf(
            Triple(NoInternetActivity::class.java, "No internet connection", "Try again"),
            Triple(OutdatedAppActivity::class.java, "App update required", "Try again"),
            Triple(ActivatedActivity::class.java, "All done! Your app is now active!", "Press anywhere to continue"),
        ).forEach { (screen, text, button) ->
            launch(screen)
            awaitText(text)
            tap(button)
            // nextStartedActivity removes what it returns, so each pass sees only the start caused
            // by its own button.
            val restart = await { shadowOf(app).nextStartedActivity }
            assertEquals(MainActivity::class.java.name, restart.component?.className)
            // The restart must clear the task, so the status screen is not left under the new
            // MainActivity.
            assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        }
        // This screen is checked only for its text, with no button.
        launch(SysModifiedDetectedActivity::class.java)
        awaitText("System modification detected")
        awaitText("Device ID: $DEVICE_ID")
    }

    @Test
    fun welcomeLeadsIntoActivation() {
        launch(WelcomeActivity::class.java)
        awaitText("Hi there!")
        tap("View consents")
        assertEquals("Feature in development.", lastToast())
        tap("Continue")
        assertEquals(Activation1Activity::class.java, follow().javaClass)
        awaitText("Let's start by activating the app")
    }

    @Test
    fun startCardButtonsOpenTheirScreens() {
        launch(MainActivity::class.java)
        awaitText("Sign in to continue")
        // Drops the activities started while MainActivity opened, so the first await below sees
        // only the first button's start.
        shadowOf(app).clearNextStartedActivities()
        listOf(
            "Accounts" to DashMainActivity::class.java,
            "Log in to an existing account" to PINActivity::class.java,
            "Create an account" to Activation1Activity::class.java,
        ).forEach { (button, screen) ->
            tap(button)
            assertEquals(screen.name, await { shadowOf(app).nextStartedActivity }.component?.className)
        }
    }
}

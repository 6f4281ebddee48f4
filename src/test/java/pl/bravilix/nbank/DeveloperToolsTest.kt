/*
 * Tests the developer tools: special entries on the activation forms open DevDisplay, whose
 * buttons each start a screen named by the button's label. The same menu opens and closes two
 * bottom sheets, and the playground decrypts the fingerprint-protected PIN after
 * enableFingerprintLogin has stored it.
 */
package pl.bravilix.nbank

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeveloperToolsTest : AppTest() {
    @Test
    fun developerCodesOpenTheDeveloperMenuWhoseButtonsOpenEachScreen() {
        launch(Activation1Activity::class.java)
        // These details open DevDisplay instead of carrying on with activation.
        type("Your username", "254253520")
        type("Your surname", "DevDisplay")
        tap("Continue")
        reach(DevDisplay::class.java)
        launch(Activation2EmailActivity::class.java)
        // The e-mail code screen leads to DevDisplay too when given devpin.
        type("Email code", devpin)
        tap("Continue")
        reach(DevDisplay::class.java)

        listOf(
            MainActivity::class.java, WelcomeActivity::class.java, Activation1Activity::class.java,
            Activation2EmailActivity::class.java, ActivatedActivity::class.java, Activation3HashCodeActivity::class.java,
            DashMainActivity::class.java, DevPlaygroundActivity::class.java, NBPNARequestActivity::class.java,
            ActivationQRActivity::class.java, ApekanerCardLinkActivity::class.java, PINActivity::class.java,
            NBPNARequestHistoryActivity::class.java,
        ).forEach { screen ->
            tap(screen.simpleName)
            // Each tap's started intent is taken off the queue, so every button is checked against
            // its own intent.
            assertEquals(screen.name, await { shadowOf(app).nextStartedActivity }.component?.className)
        }
    }

    @Test
    fun developerMenuOpensAndClosesBothSheets() {
        launch(DevDisplay::class.java)
        tap("Modal Test")
        awaitText("This is a bottom sheet")
        tap("Close")
        // The sheet's text must leave the screen after Close.
        await { (!hasText("This is a bottom sheet")).takeIf { it } }
        tap("PIN Modal Test")
        awaitText("This is only a visualization of the bottom sheet PIN dialog")
        // A digit is tapped before Cancel to check that the PIN sheet still closes.
        tap("7")
        tap("Cancel")
        await { (!hasText("This is only a visualization")).takeIf { it } }
    }

    @Test
    fun playgroundDecryptsTheStoredPinThroughTheFingerprintPrompt() {
        enableFingerprintLogin()
        launch(DevPlaygroundActivity::class.java)
        tap("Decrypt the stored PIN")
        fingerOnSensor()
        val shown = await { lastToast()?.takeIf { it.startsWith("Decrypted: ") } }
        assertTrue(shown.length > "Decrypted: ".length)
        // U+FFFD would mean the decrypted bytes were not valid text.
        assertFalse(shown.contains('\uFFFD'))
    }
}

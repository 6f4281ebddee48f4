/*
 * Tests the Apekaner utilities as Jan: the services grid, the ApeCode one-time code, the ApeCard
 * list and card details, the card PIN change, and linking a card by NFC. services() unlocks the
 * app and opens the grid, which is where most tests start. Several tests switch on outage()
 * partway through and call awaitNoConnection, which resets the toasts, so each failing request
 * must show its own message. Results are checked on screen, through the clipboard, the started
 * intents and the bank's admin endpoint.
 */
package pl.bravilix.nbank

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ApekanerTest : AppTest() {
    private fun services() {
        unlockedAsJan()
        tap("Apekaner")
        reach(ApekanerServicesActivity::class.java)
        awaitText("Apekaner Utilities")
    }

    @Test
    fun servicesGridOpensApeCodeAndApeCard() {
        services()
        tap("ApeCard")
        // Reading nextStartedActivity removes that intent from the queue, so the following reach
        // follows the ApeCode start and not the ApeCard one.
        assertEquals(ApeCardActivity::class.java.name, await { shadowOf(app).nextStartedActivity }.component?.className)
        tap("ApeCode")
        reach(ApeCodeActivity::class.java)
    }

    @Test
    fun apeCodeIsShownCopiedRenewedAfterExpiryAndVoidedOnLeaving() {
        services()
        tap("ApeCode")
        reach(ApeCodeActivity::class.java)
        // A code is shown as two groups of three digits, e.g. "123 456".
        val shown = await { nodes().map { it.text() }.firstOrNull { Regex("^\\d{3} \\d{3}$").matches(it) } }
        tap("Copy to clipboard")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text
        // The clipboard gets the digits without the space, e.g. "123456".
        assertEquals(shown.replace(" ", ""), clip)

        // Moves the main looper 125 s forward in shadow time; after that the code must show as
        // expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125))
        awaitText("Your code expired.")
        assertTrue(hasText("XXX XXX"))
        tap("Request a new code")
        await { nodes().map { it.text() }.firstOrNull { Regex("^\\d{3} \\d{3}$").matches(it) } }

        tap("Back")
        // Leaving asks for confirmation because the current code would be voided.
        awaitText("You are about to void your current ApeCode.")
        tap("No")
        assertFalse(current.isFinishing)
        tap("Back")
        tap("Yes")
        // takeIf turns false into null, so await keeps polling until the Activity is finishing.
        await { current.isFinishing.takeIf { it } }
    }

    @Test
    fun cardDetailsRevealNumberAndCvcWithThePinAndHideThemAgain() {
        services()
        tap("ApeCard")
        reach(ApeCardActivity::class.java)
        // Only the last four digits are shown in the card list.
        awaitText("•••• 1234")
        tap("Reload")
        tap("Daily card")
        reach(ApeCardDetailedActivity::class.java)
        awaitText("Card details")
        // The full number stays hidden until the PIN is confirmed.
        assertFalse(hasText("4111 1111 1111 1234"))
        awaitText("Show card data")
        // Index 0 is the leftmost picture-only control on this screen, the show/hide toggle.
        tapPicture(0)
        awaitText("Are you sure you want to show the card data?")
        keypad(JAN_PIN)
        tap("CONFIRM")
        awaitText("4111 1111 1111 1234")
        assertTrue(hasText("123"))
        awaitText("Hide card data")
        tapPicture(0)
        awaitText("Show card data")
        assertFalse(hasText("4111 1111 1111 1234"))
    }

    @Test
    fun bankOutageOnApeCardAndApeCodeIsToldInsteadOfCrashing() {
        services()
        tap("ApeCard")
        reach(ApeCardActivity::class.java)
        tap("Daily card")
        reach(ApeCardDetailedActivity::class.java)
        awaitText("Show card data")
        // The outage starts after the details screen has loaded, so only the reveal request fails.
        outage()
        tapPicture(0)
        awaitText("Are you sure you want to show the card data?")
        keypad(JAN_PIN)
        tap("CONFIRM")
        awaitNoConnection()
        // Each screen is relaunched during the outage; each load, the reload and the void must
        // show the connection message.
        launch(ApeCardActivity::class.java)
        awaitNoConnection()
        tap("Reload")
        awaitNoConnection()
        launch(ApeCodeActivity::class.java)
        awaitNoConnection()
        tap("Back")
        tap("Yes")
        awaitNoConnection()
        // A void that did not reach the bank leaves the code screen open.
        assertFalse(current.isFinishing)
    }

    @Test
    fun cardPinIsChangedWhenBothEntriesMatch() {
        unlockedAsJan()
        // The screen is started directly with the "l4d" extra, as the app would start it.
        launch(ApeCardChangePINActivity::class.java, Intent(app, ApeCardChangePINActivity::class.java).putExtra("l4d", "1234"))
        type("Your new card PIN", "5555")
        type("Repeat the new card PIN", "5556")
        tap("Continue")
        // "5555" and "5556" differ, so no request is made.
        awaitToast("Mismatched PINs!")
        // The placeholder is hidden once the field has text; type finds the field again by the id
        // it remembered in fields.
        type("Repeat the new card PIN", "5555")
        tap("Continue")
        awaitToast("PIN updated successfully.")
        await { current.isFinishing.takeIf { it } }
    }

    /**
     * An NFC tag discovery carrying only the tag's id, as Android delivers it to the Activity in
     * front.
     */
    private fun tag(id: ByteArray) = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id)

    @Test
    fun nfcCardTappedTwiceIsNamedAndLinked() {
        services()
        tap("ApeCard")
        reach(ApeCardActivity::class.java)
        tap("Link Card")
        reach(ApekanerCardLinkActivity::class.java)
        awaitText("Step 1/2")
        // The first tap's 7-byte id; step 2 must see the same id.
        val card = byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66)
        deliver(tag(card))
        reach(ApekanerCardLink2Activity::class.java)
        awaitText("Step 2/2")

        // A different id is refused and the naming dialog does not open.
        deliver(tag(byteArrayOf(0x04, 0x77)))
        awaitToast("This is not the card you tapped first.")
        assertFalse(hasText("How would you like to name your card?"))

        deliver(tag(card))
        awaitText("How would you like to name your card?")
        type("Card name", "Weekend card")
        tap("OK")
        awaitText("Are you sure you want to link this card with your account?")
        keypad(JAN_PIN)
        // The outage starts after the PIN is entered, so the first CONFIRM fails and the dialog
        // with the PIN stays open for a retry.
        outage()
        tap("CONFIRM")
        awaitNoConnection()
        awaitGone("Configuring your card, please wait...")
        outage(false)
        tap("CONFIRM")
        awaitToast("Card registered successfully.")
        // After linking, the bank holds two cards for Jan.
        assertEquals(2, admin("GET", "/admin/customer", "username" to "10000001")["cards"])

        // ApeCard is relaunched after the dashboard so its list is loaded again and shows the new
        // name.
        launch(MainActivity::class.java)
        reach(DashMainActivity::class.java)
        launch(ApeCardActivity::class.java)
        awaitText("Weekend card")
    }
}

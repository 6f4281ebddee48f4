/*
 * Tests the dashboard tabs as Jan: account and transaction details, navigation between History,
 * Transfer, Apekaner and Dashboard, and money transfers checked against the bank's books.
 * sendMoney fills the transfer form and confirms it with Jan's PIN; each transfer test then checks
 * the toast, the balances from the admin endpoint and the dashboard. The last test repeats
 * refresh, lock and transfer during an outage.
 */
package pl.bravilix.nbank

import android.content.ClipboardManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardTest : AppTest() {
    /**
     * If the clipboard holds no text, toString gives "null", which fails the assertions below.
     */
    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()

    @Test
    fun dashboardShowsTheAccountAndRecentTransactionsWithTheirDetails() {
        unlockedAsJan()
        awaitText("Jan")
        // Tapping the account number copies it to the clipboard.
        tap(JAN_ACCOUNT)
        assertEquals(JAN_ACCOUNT, clipboard())
        awaitText("Recent transactions")
        tap("Books")
        reach(DashTransDetailedActivity::class.java)
        awaitText("Transaction details")
        awaitText("Anna Nowak, Books")
        awaitText("Internal outgoing money transfer")
        tap(ANNA_ACCOUNT)
        assertEquals(ANNA_ACCOUNT, clipboard())
    }

    @Test
    fun navbarOpensTheOtherTabsAndHistoryListsEveryTransaction() {
        unlockedAsJan()
        tap("History")
        reach(DashTransActivity::class.java)
        awaitText("Here you can see all your transactions.")
        assertTrue(hasText("Dinner") && hasText("Books"))
        tap("Dinner")
        reach(DashTransDetailedActivity::class.java)
        awaitText("Internal incoming money transfer")
        awaitText("Anna Nowak, Dinner")

        launch(DashTransActivity::class.java)
        tap("Transfer")
        reach(DashTransferActivity::class.java)
        awaitText("Perform money transfer")
        tap("Apekaner")
        reach(ApekanerServicesActivity::class.java)
        awaitText("Apekaner Utilities")
        tap("Dashboard")
        reach(DashMainActivity::class.java)
    }

    private fun sendMoney(account: String, amount: String) {
        type("User Bank Account Number", account)
        // The amount field is found by its "10.00" placeholder.
        type("10.00", amount)
        tap("Send money")
        awaitText("To continue, enter your PIN below")
        keypad(JAN_PIN)
        tap("CONFIRM")
    }

    @Test
    fun transferMovesTheMoneyAndRefreshesTheBalance() {
        unlockedAsJan()
        tap("Transfer")
        reach(DashTransferActivity::class.java)
        // The lowercase account number is accepted as Anna's account.
        sendMoney(ANNA_ACCOUNT.lowercase(), "25.00")
        awaitToast("Transfer completed.")
        // Jan's balance goes from 1500.00 to 1475.00 after sending 25.00, and Anna's from 250.00
        // to 275.00.
        assertEquals("1475.00", admin("GET", "/admin/customer", "username" to "10000001")["money"])
        assertEquals("275.00", admin("GET", "/admin/customer", "username" to "20000002")["money"])
        tap("Dashboard")
        reach(DashMainActivity::class.java)
        awaitText("1475.00 PLN")
    }

    @Test
    fun transferOfMoreThanTheBalanceIsRefused() {
        unlockedAsJan()
        tap("Transfer")
        reach(DashTransferActivity::class.java)
        sendMoney(ANNA_ACCOUNT, "5000.00")
        awaitToast("Insufficient funds.")
        // After the refusal, the PIN dialog stays open and the bank's balance is unchanged.
        assertTrue(hasText("To continue, enter your PIN below"))
        assertEquals("1500.00", admin("GET", "/admin/customer", "username" to "10000001")["money"])
    }

    @Test
    fun bankOutageOnTheDashboardAndTransferIsToldInsteadOfCrashing() {
        unlockedAsJan()
        outage()
        // Index 0 is the topbar's refresh and index 2 its lock; both must report the outage.
        tapPicture(0)
        awaitNoConnection()
        tapPicture(2)
        tap("Yes")
        awaitNoConnection()
        tap("Transfer")
        reach(DashTransferActivity::class.java)
        sendMoney(ANNA_ACCOUNT, "5.00")
        awaitNoConnection()
        // The transfer's progress message must go away after the failure.
        awaitGone("Completing the transfer please wait...")
    }
}

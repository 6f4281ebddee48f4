// Working replacement of the bank's mobile API for local runs and tests (a stand-in, not the real service).
package pl.bravilix.nbank.bankserver

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.math.BigDecimal

/** A refusal: answered as `{"EmersollyResponseCode": code, "Message": message, "aprc": aprc}`. */
class BankError(val code: Int, override val message: String, val aprc: Int? = null) : Exception(message)

/** `{"EmersollyResponseCode":200,"Message":message, ...extra}` */
fun ok(message: String, vararg extra: Pair<String, Any?>): Map<String, Any?> =
    linkedMapOf<String, Any?>("EmersollyResponseCode" to 200, "Message" to message).apply { putAll(extra) }

fun log(text: String) = println("[bank] $text")

enum class SessionState { LOCKED, UNLOCKED, EXPIRED, REVOKED }

class Device(
    val token: String, val customer: Customer, val devid: String, val model: String, val fcm: String?, var pin: String,
) {
    var finpin: String? = null
    var state = SessionState.LOCKED
    var lastActivity = 0L
    var pinChangeUntil = 0L
}

class Tx(
    val globalid: String, val usertrid: String, val date: String, val type: String,
    val amount: BigDecimal, val after: BigDecimal, val account: String, val details: Map<String, String>,
) {
    fun toJson(): Map<String, Any> = linkedMapOf(
        "date" to date, "amount" to Codes.money(amount), "amount_after" to Codes.money(after),
        "transaction_type" to type, "account_number" to account, "globalid" to globalid, "usertrid" to usertrid,
        "additional_data" to Codes.packDetails(details),
    )
}

class Card(val id: String, val name: String, val number: String, val cvc: String, val expiry: String, var pin: String) {
    val last4 get() = number.filter(Char::isDigit).takeLast(4)
}

class Customer(
    val username: String, val surname: String, val uname: String, val account: String, var balance: BigDecimal,
    val securityCode: String?, val needsSecurityCode: Boolean,
) {
    val fullName get() = Codes.clean("$uname $surname")
    val transactions = mutableListOf<Tx>() // newest first
    val cards = mutableListOf<Card>()
    val notifications = mutableListOf<Map<String, Any>>()
    var apeCode: String? = null
    var lastMailCode: String? = null
}

/** An activation in progress: by username + e-mail code, or by a QR made in online banking. */
class Activation(val token: String, val customer: Customer, val viaQr: Boolean, val code: String, val created: Long) {
    enum class Step { DEVPIN, SECCODE }
    var codeOk = false
    var step: Step? = null
    var stepOk = false
    val ready get() = codeOk && (step == null || stepOk)
}

/** A push-approved request (NBPNA); only payments (`ec4NuGXo`) exist. status null = pending. */
class Nbpna(
    val key: String, val customer: Customer, val receiver: String, val amount: BigDecimal, val reason: String,
    val created: Long, val expires: Long,
) {
    var status: String? = null
    val displayText get() = "Payment of ${Codes.money(amount)} PLN to $receiver"
}

/** The bank's whole state, in memory. Callers hold the lock (`synchronized(bank)`) around every operation. */
class Bank {
    companion object {
        const val PAYMENT = "ec4NuGXo"
        const val APPROVE = "B5mRm25T"
        const val DECLINE = "N8IA5bb0"
        private const val ACTIVATION_TTL = 30 * 60_000L
        private const val NBPNA_TTL = 5 * 60_000L
        private const val PIN_CHANGE_WINDOW = 5 * 60_000L
        private val AMOUNT = Regex("""^\d+(\.\d{1,2})?$""")
        private val APP_PIN = Regex("""^\d{4,8}$""")
    }

    val customers = LinkedHashMap<String, Customer>()
    private val devices = LinkedHashMap<String, Device>()
    private val activations = HashMap<String, Activation>()
    private val requests = LinkedHashMap<String, Nbpna>()
    private var txSeq = 0
    /** While true the mobile API is down, as behind a gateway that answers with its own error page. */
    var outage = false

    private fun now() = System.currentTimeMillis()
    private val invalidToken get() = BankError(403, "This app is not active any more. Please activate it again.", 403766)
    private val wrongPin get() = BankError(401, "Wrong PIN.")

    // ---- seed -------------------------------------------------------------------------------------------------

    private class SeedDevice(val apptoken: String, val devid: String, val model: String, val fcm: String?,
                             val pin: String, val finpin: String? = null, val state: String = "LOCKED")
    private class SeedCard(val cardId: String, val cardName: String, val cardNumber: String, val cvc: String,
                           val expiry: String, val pin: String)
    private class SeedTx(val globalid: String, val usertrid: String, val date: String, val transactionType: String,
                         val amount: String, val amountAfter: String, val counterpartyAccount: String,
                         val counterpartyName: String, val reason: String)
    private class SeedCustomer(val username: String, val surname: String, val uname: String, val accountNumber: String,
                               val balance: String, val securityCode: String? = null,
                               val needsSecurityCode: Boolean = false, val device: SeedDevice? = null,
                               val cards: List<SeedCard> = emptyList(), val transactions: List<SeedTx> = emptyList())
    private class Seed(val customers: List<SeedCustomer>)

    /** Back to the seed: `-Dbank.seed=<file>` or the bundled seed.json. */
    fun reset() {
        val mapper = jacksonObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        val text = System.getProperty("bank.seed")?.let { File(it).readText() }
            ?: Bank::class.java.getResourceAsStream("/seed.json")!!.use { it.readBytes().decodeToString() }
        val seed: Seed = mapper.readValue(text)
        customers.clear(); devices.clear(); activations.clear(); requests.clear(); txSeq = 0; outage = false
        for (s in seed.customers) {
            val c = Customer(s.username, s.surname, s.uname, s.accountNumber, BigDecimal(s.balance),
                s.securityCode, s.needsSecurityCode)
            customers[c.username] = c
            s.cards.forEach { c.cards += Card(it.cardId, it.cardName, it.cardNumber, it.cvc, it.expiry, it.pin) }
            for (t in s.transactions) {
                val out = t.transactionType == "tr_out"
                val details = if (out) linkedMapOf("sent_to" to t.counterpartyAccount, "receiver" to t.counterpartyName)
                else linkedMapOf("received_from" to t.counterpartyAccount, "sender" to t.counterpartyName)
                details["reason"] = t.reason
                c.transactions += Tx(t.globalid, t.usertrid, t.date, t.transactionType, BigDecimal(t.amount),
                    BigDecimal(t.amountAfter), c.account, details)
            }
            s.device?.let { d ->
                devices[d.apptoken] = Device(d.apptoken, c, d.devid, d.model, d.fcm, d.pin).apply {
                    finpin = d.finpin
                    state = SessionState.valueOf(d.state)
                    lastActivity = now()
                }
            }
        }
        txSeq = customers.values.flatMap { it.transactions }.map { it.globalid }.toSet().size
        log("state loaded from seed: ${customers.size} customers, ${devices.size} devices")
    }

    // ---- sessions ---------------------------------------------------------------------------------------------

    fun activeDevice(c: Customer): Device? = devices.values.firstOrNull { it.customer === c && it.state != SessionState.REVOKED }

    /** The token's device, whatever its lock state; unknown or revoked → 403766. */
    private fun device(token: String): Device =
        devices[token.trim()]?.takeIf { it.state != SessionState.REVOKED } ?: throw invalidToken

    private fun expireIfIdle(d: Device) {
        val ttl = java.lang.Long.getLong("bank.session.ttl.seconds", 600) * 1000
        if (d.state == SessionState.UNLOCKED && now() - d.lastActivity > ttl) d.state = SessionState.EXPIRED
    }

    /** A protected call: the device must be unlocked and not idle too long. */
    private fun session(token: String): Device {
        val d = device(token)
        expireIfIdle(d)
        when (d.state) {
            SessionState.LOCKED -> throw BankError(403, "The app is locked.", 403454)
            SessionState.EXPIRED -> throw BankError(401, "Session expired.", 401403)
            else -> d.lastActivity = now()
        }
        return d
    }

    private fun checkPin(d: Device, pin: String, finpinToo: Boolean = true) {
        if (pin == d.pin) return
        if (finpinToo && d.finpin != null && pin == d.finpin) return
        throw wrongPin
    }

    fun lockStatus(token: String, deviceId: String): Map<String, Any?> {
        val d = device(token)
        if (d.devid != deviceId.trim()) throw invalidToken
        session(token)
        return ok("Session active.")
    }

    fun unlock(token: String, pin: String): Map<String, Any?> {
        val d = device(token)
        checkPin(d, pin)
        d.state = SessionState.UNLOCKED
        d.lastActivity = now()
        return ok("Unlocked.")
    }

    fun lock(token: String): Map<String, Any?> {
        val d = device(token)
        d.state = SessionState.LOCKED
        d.pinChangeUntil = 0
        return ok("The app is locked.")
    }

    fun deactivate(authorization: String, pin: String): Map<String, Any?> {
        val d = device(authorization.trim().removePrefix("Bearer").trim())
        checkPin(d, pin)
        d.state = SessionState.REVOKED
        log("device ${d.devid} of ${d.customer.username} deactivated")
        return ok("The app has been deactivated.")
    }

    // ---- activation -------------------------------------------------------------------------------------------

    private fun activation(actoken: String, viaQr: Boolean): Activation {
        activations.values.removeIf { now() - it.created > ACTIVATION_TTL }
        return activations[actoken.trim()]?.takeIf { it.viaQr == viaQr }
            ?: throw BankError(403, "This activation is not valid any more. Please start again.", 403766)
    }

    fun activateStart(username: String, surname: String): Map<String, Any?> {
        val c = customers[username.trim()]?.takeIf { it.surname.equals(surname.trim(), ignoreCase = true) }
            ?: throw BankError(404, "We could not find a customer with this username and surname.")
        activations.values.removeIf { it.customer === c && !it.viaQr }
        val a = Activation(Codes.token(), c, viaQr = false, code = Codes.digits(8), created = now())
        activations[a.token] = a
        c.lastMailCode = a.code
        log("MAIL to ${c.username} (${c.fullName}): your activation code is ${a.code}")
        return ok("We have sent an 8-digit code to your e-mail address.", "token" to a.token)
    }

    fun activateEmail(actoken: String, code: String): Map<String, Any?> {
        val a = activation(actoken, viaQr = false)
        if (code.trim() != a.code) throw BankError(401, "Wrong code.")
        a.codeOk = true
        val old = activeDevice(a.customer)
        a.step = when {
            old != null -> Activation.Step.DEVPIN
            a.customer.needsSecurityCode -> Activation.Step.SECCODE
            else -> null
        }
        a.stepOk = false
        return when (a.step) {
            Activation.Step.DEVPIN -> ok("Confirm with the App PIN of your other device.", "devcode" to old!!.model)
            Activation.Step.SECCODE -> ok("Enter your Account Security Code.", "asecode" to true)
            null -> ok("Code accepted. Set your App PIN.")
        }
    }

    fun activateSecurityCode(actoken: String, code: String): Map<String, Any?> {
        val a = activation(actoken, viaQr = false)
        if (!a.codeOk || a.step != Activation.Step.SECCODE) throw BankError(409, "This step is not expected now.")
        if (a.customer.securityCode == null || code.trim() != a.customer.securityCode) {
            throw BankError(401, "Wrong Account Security Code.")
        }
        a.stepOk = true
        return ok("Code accepted. Set your App PIN.")
    }

    fun activateOldDevicePin(actoken: String, code: String): Map<String, Any?> {
        val a = activation(actoken, viaQr = false)
        if (!a.codeOk || a.step != Activation.Step.DEVPIN) throw BankError(409, "This step is not expected now.")
        val old = activeDevice(a.customer)
        if (old == null) {
            activations.remove(a.token)
            throw BankError(403, "Your other device is not active any more. Please start again.", 403766)
        }
        if (code.trim() != old.pin) throw BankError(401, "Wrong App PIN.")
        a.stepOk = true
        return ok("PIN accepted. Set your App PIN.")
    }

    /** Online banking's "Activate new device": a QR activation with a 9-digit code (one per customer at a time). */
    fun createQrActivation(c: Customer): Activation {
        activations.values.removeIf { it.customer === c && it.viaQr }
        val a = Activation(Codes.token(), c, viaQr = true, code = Codes.digits(9), created = now())
        activations[a.token] = a
        return a
    }

    fun activateQrCheck(actoken: String): Map<String, Any?> {
        activation(actoken, viaQr = true)
        return ok("Enter the activation code shown in online banking.")
    }

    fun activateQrCode(actoken: String, code: String): Map<String, Any?> {
        val a = activation(actoken, viaQr = true)
        if (code.trim() != a.code) throw BankError(401, "Wrong activation code.")
        a.codeOk = true
        return ok("Code accepted. Set your App PIN.")
    }

    fun activateFinish(actoken: String, newPin: String, model: String, fcm: String, devid: String): Map<String, Any?> {
        val a = activations[actoken.trim()]
            ?: throw BankError(403, "This activation is not valid any more. Please start again.", 403766)
        activation(actoken, a.viaQr) // expiry check
        if (!a.ready) throw BankError(409, "Please finish the previous activation steps first.")
        if (!APP_PIN.matches(newPin)) throw BankError(400, "The App PIN must have 4 to 8 digits.")
        if (devid.isBlank()) throw BankError(400, "Missing device id.")
        val c = a.customer
        devices.values.filter { it.customer === c && it.state != SessionState.REVOKED }.forEach {
            it.state = SessionState.REVOKED
            log("device ${it.devid} of ${c.username} replaced")
        }
        val d = Device(Codes.token(), c, devid.trim(), model.trim(), fcm.trim().takeUnless { it.isEmpty() || it == "null" }, newPin)
        devices[d.token] = d
        activations.remove(a.token)
        log("device ${d.devid} (${d.model}) activated for ${c.username}")
        return ok("Your app is now active.", "apptoken" to d.token)
    }

    // ---- account ----------------------------------------------------------------------------------------------

    fun userData(token: String): Map<String, Any?> {
        val c = session(token).customer
        return ok("OK", "account_number" to c.account, "money" to Codes.money(c.balance), "uname" to c.uname,
            "usurname" to c.surname, "transactions" to c.transactions.map(Tx::toJson))
    }

    fun parseAmount(text: String): BigDecimal {
        val t = text.trim()
        if (!AMOUNT.matches(t) || BigDecimal(t).signum() <= 0) throw BankError(400, "Invalid amount.")
        return BigDecimal(t).setScale(2)
    }

    fun findAccount(text: String): Customer? {
        val key = text.filterNot(Char::isWhitespace).uppercase()
        return customers.values.firstOrNull { it.account.filterNot(Char::isWhitespace).uppercase() == key && key.isNotEmpty() }
    }

    /** Moves money between two customers and writes both sides of the transfer. */
    fun pay(from: Customer, receiver: String, amountText: String, reason: String) {
        val amount = parseAmount(amountText)
        val to = findAccount(receiver) ?: throw BankError(404, "Receiver account not found.")
        if (to === from) throw BankError(400, "You cannot send money to your own account.")
        if (from.balance < amount) throw BankError(400, "Insufficient funds.")
        val why = Codes.clean(reason).ifEmpty { "No reason provided." }
        from.balance -= amount
        to.balance += amount
        val gid = "NBT-%010d".format(++txSeq)
        val date = Codes.date(now())
        from.transactions.add(0, Tx(gid, "${from.username}-${from.transactions.size + 1}", date, "tr_out",
            amount.negate(), from.balance, from.account,
            linkedMapOf("sent_to" to to.account, "receiver" to to.fullName, "reason" to why)))
        to.transactions.add(0, Tx(gid, "${to.username}-${to.transactions.size + 1}", date, "tr_rec",
            amount, to.balance, to.account,
            linkedMapOf("received_from" to from.account, "sender" to from.fullName, "reason" to why)))
        to.notifications += mapOf("title" to "Incoming transfer",
            "content" to "You received ${Codes.money(amount)} PLN from ${from.fullName}: $why")
        log("transfer $gid: ${Codes.money(amount)} PLN ${from.account} -> ${to.account} ($why)")
    }

    fun transfer(token: String, receiver: String, amount: String, pin: String, reason: String): Map<String, Any?> {
        val d = session(token)
        checkPin(d, pin)
        pay(d.customer, receiver, amount, reason)
        return ok("Transfer completed.")
    }

    fun enableFinger(token: String, pin: String): Map<String, Any?> {
        val d = session(token)
        checkPin(d, pin, finpinToo = false)
        d.finpin = Codes.alnum(24)
        return ok("Fingerprint login enabled.", "finpin" to d.finpin)
    }

    fun pinChangeStart(token: String, pin: String): Map<String, Any?> {
        val d = session(token)
        checkPin(d, pin, finpinToo = false)
        d.pinChangeUntil = now() + PIN_CHANGE_WINDOW
        return ok("Enter your new PIN.")
    }

    fun pinChangeFinish(token: String, newPin: String): Map<String, Any?> {
        val d = session(token)
        if (now() > d.pinChangeUntil) throw BankError(403, "Confirm your current PIN first.", 403513)
        if (!APP_PIN.matches(newPin)) throw BankError(400, "The PIN must have 4 to 8 digits.")
        d.pin = newPin
        d.pinChangeUntil = 0
        return ok("Your PIN has been changed.")
    }

    // ---- cards ------------------------------------------------------------------------------------------------

    private fun allCards() = customers.values.flatMap { c -> c.cards.map { c to it } }

    private fun last4(text: String) = text.filterNot(Char::isWhitespace).takeLast(4)

    fun cards(token: String): Map<String, Any?> {
        val c = session(token).customer
        return ok("OK", "cards" to c.cards.map {
            linkedMapOf("card_name" to it.name, "card_number" to "•••• •••• •••• ${it.last4}", "cvc" to "•••",
                "expiry" to it.expiry, "disabled" to false)
        })
    }

    fun cardFull(pin: String, last4digits: String): Map<String, Any?> {
        val l4 = last4(last4digits)
        val card = allCards().firstOrNull { (c, card) ->
            card.last4 == l4 && activeDevice(c)?.let { d -> pin == d.pin || (d.finpin != null && pin == d.finpin) } == true
        }?.second ?: throw BankError(403, "Wrong PIN.")
        return ok("OK", "data" to linkedMapOf("card_number" to card.number, "cvc" to card.cvc,
            "expiry" to card.expiry, "card_name" to card.name))
    }

    fun cardPin(pin: String, last4digits: String): Map<String, Any?> {
        val l4 = last4(last4digits)
        val card = allCards().firstOrNull { it.second.last4 == l4 }?.second ?: throw BankError(404, "Card not found.")
        if (!Regex("""^\d{4}$""").matches(pin)) throw BankError(400, "The card PIN must have 4 digits.")
        card.pin = pin
        return ok("PIN updated.")
    }

    fun linkCard(token: String, cardId: String, pin: String, name: String): Map<String, Any?> {
        val d = session(token)
        checkPin(d, pin)
        val id = cardId.trim()
        if (id.isEmpty() || id == "null") throw BankError(400, "No card was read.")
        if (allCards().any { it.second.id.equals(id, ignoreCase = true) }) throw BankError(409, "This card is already linked.")
        val taken = allCards().map { it.second.last4 }.toSet()
        var digits: String
        do {
            digits = "4" + Codes.digits(15)
        } while (digits.takeLast(4) in taken)
        val expiry = java.time.YearMonth.now().plusYears(4)
        val card = Card(id, Codes.clean(name).ifEmpty { "My card" }, digits.chunked(4).joinToString(" "),
            Codes.digits(3), "%02d/%02d".format(expiry.monthValue, expiry.year % 100), "0000")
        d.customer.cards += card
        log("card ${card.id} (${card.name}, ••${card.last4}) linked to ${d.customer.username}")
        return ok("Card registered.")
    }

    // ---- ApeCode ----------------------------------------------------------------------------------------------

    fun apeCode(token: String): Map<String, Any?> {
        val c = session(token).customer
        c.apeCode = Codes.digits(6)
        return ok("OK", "code" to c.apeCode, "expiry" to (now() / 1000 + 120).toInt())
    }

    fun apeCodeCancel(token: String): Map<String, Any?> {
        session(token).customer.apeCode = null
        return ok("Your ApeCode has been voided.")
    }

    // ---- NBPNA (push approvals) and notifications -------------------------------------------------------------

    private fun expireIfDue(r: Nbpna) {
        if (r.status == null && now() > r.expires) r.status = "0"
    }

    fun createPaymentRequest(c: Customer, receiver: String, amountText: String, reason: String): Nbpna {
        val amount = parseAmount(amountText)
        val to = findAccount(receiver) ?: throw BankError(404, "Receiver account not found.")
        if (to === c) throw BankError(400, "You cannot send money to your own account.")
        val r = Nbpna(Codes.token(), c, to.account, amount, Codes.clean(reason).ifEmpty { "No reason provided." },
            now(), now() + NBPNA_TTL)
        requests[r.key] = r
        c.notifications += mapOf("title" to "Payment approval needed", "content" to r.displayText, "action" to "nbpna")
        return r
    }

    fun cancelPaymentRequest(key: String): Boolean {
        val r = requests[key] ?: return false
        expireIfDue(r)
        if (r.status != null) return false
        r.status = "1"
        return true
    }

    fun requestStatus(key: String): Map<String, Any?> {
        val r = requests[key.trim()] ?: return linkedMapOf("awaiting" to 0, "action_typecode" to "",
            "display_text" to "", "additional_data" to false, "action_data" to "{}", "biometric_access" to false,
            "status" to "0")
        expireIfDue(r)
        val data = jacksonObjectMapper().writeValueAsString(linkedMapOf(
            "receiver_number" to r.receiver, "amount" to Codes.money(r.amount), "reason" to r.reason))
        return linkedMapOf("awaiting" to (if (r.status == null) 1 else 0), "action_typecode" to PAYMENT,
            "display_text" to r.displayText, "additional_data" to true, "action_data" to data,
            "biometric_access" to true, "status" to (r.status ?: "pending"))
    }

    fun takeAction(token: String, key: String, action: String, pin: String): Map<String, Any?> {
        val d = device(token)
        if (d.state == SessionState.UNLOCKED) d.lastActivity = now()
        val r = requests[key.trim()]?.takeIf { it.customer === d.customer } ?: throw BankError(404, "Request not found.")
        expireIfDue(r)
        if (r.status != null) throw BankError(409, "This request is not awaiting a decision any more.")
        return when (action) {
            APPROVE -> {
                checkPin(d, pin, finpinToo = true) // biometric_access is always true here
                pay(d.customer, r.receiver, Codes.money(r.amount), r.reason)
                r.status = "3"
                ok("Payment approved.")
            }
            DECLINE -> {
                r.status = "2"
                ok("Request declined.")
            }
            else -> throw BankError(400, "Unknown action.")
        }
    }

    fun history(token: String): Map<String, Any?> {
        val c = session(token).customer
        return ok("OK", "history" to requests.values.filter { it.customer === c }.reversed()
            .map { mapOf("nbpnakey" to it.key, "expdate" to Codes.dateTime(it.expires)) })
    }

    fun notifications(token: String): Map<String, Any?> {
        val c = device(token).customer
        val list = c.notifications.toList()
        c.notifications.clear()
        return ok("OK", "notifications" to list)
    }
}

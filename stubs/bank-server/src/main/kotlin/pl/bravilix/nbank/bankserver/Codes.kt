// Working replacement of the bank's mobile API for local runs and tests (a stand-in, not the real service).
package pl.bravilix.nbank.bankserver

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Small codecs shared by the routes: the X-NBICC header, the app's reversed Base64, random codes, formats. */
object Codes {
    private const val TOTP_SECRET = "TOTP_SECRET_PLACEHOLDER"
    private const val STEP_MILLIS = 5000L
    private const val WINDOW = 3
    private const val HEX_LETTERS = "ghijklmnopqrstuv"
    private const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private val random = SecureRandom()

    /** The value the app sends as X-NBICC for a given 5-second counter (its htpiccode()). */
    fun nbicc(counter: Long): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(TOTP_SECRET.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        val off = h[h.size - 1].toInt() and 0x0f
        val bin = ((h[off].toInt() and 0x7f) shl 24) or ((h[off + 1].toInt() and 0xff) shl 16) or
            ((h[off + 2].toInt() and 0xff) shl 8) or (h[off + 3].toInt() and 0xff)
        val otp = (bin % 1_000_000_000).toString().padStart(9, '0')
        val md5 = MessageDigest.getInstance("MD5").digest(otp.toByteArray(Charsets.UTF_8))
        return md5.joinToString("") { b ->
            val v = b.toInt() and 0xff
            "${HEX_LETTERS[v shr 4]}${HEX_LETTERS[v and 0x0f]}"
        }
    }

    /** True when the header matches the code of a 5-second step within ±3 steps of now. */
    fun nbiccValid(header: String?, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val value = header?.trim() ?: return false
        val counter = Math.floorDiv(nowMillis, STEP_MILLIS)
        return (-WINDOW..WINDOW).any { nbicc(counter + it) == value }
    }

    /** Standard Base64 without '=' padding, then reversed: the app's encoding of QR data and additional_data. */
    fun reversedBase64(text: String): String =
        Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8)).trimEnd('=').reversed()

    /** `key=value;key=value` packed for a transaction's additional_data. */
    fun packDetails(details: Map<String, String>): String =
        reversedBase64(details.entries.joinToString(";") { (k, v) -> "$k=${clean(v)}" })

    /** Keeps text safe inside the app's `key=value;key=value` data. */
    fun clean(text: String): String = text.replace(';', ',').replace('=', ',').trim()

    /** A random URL-safe token (no '"', '\\', '*', ';' or '='). */
    fun token(): String {
        val bytes = ByteArray(24).also(random::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun digits(n: Int): String = buildString { repeat(n) { append(random.nextInt(10)) } }

    fun alnum(n: Int): String = buildString { repeat(n) { append(ALNUM[random.nextInt(ALNUM.length)]) } }

    fun money(amount: BigDecimal): String = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()

    private val day = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    private val minute = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    fun date(millis: Long): String = day.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

    fun dateTime(millis: Long): String = minute.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
}

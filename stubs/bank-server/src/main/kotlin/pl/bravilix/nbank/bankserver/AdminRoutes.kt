// Working replacement of the bank's mobile API for local runs and tests (a stand-in, not the real service).
package pl.bravilix.nbank.bankserver

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The fixed field the app checks in an activation QR (ActivationQRActivityKt.kt). */
private const val QR_CHECK =
    "VGhpcyBRUiBjb2RlIGlzIHVzZWQgb25seSBmb3IgYWN0aXZhdGlvbiBwdXJwb3NlcyBvZiBOb3JvIEJhbmsgUGVyc29uYWwgYXBwbGljYXRpb24gYW5k" +
        "IGNhbm5vdCBiZSB1c2VkIGZvciBhbnl0aGluZyBlbHNlLiBQbGVhc2UgZG8gbm90IG1vZGlmeSB0aGlzIFFSIGNvZGUncyBkYXRhIGFzIGl0IHdp" +
        "bGwgcHJvYmFibHkgYnJlYWsu"

private val json = jacksonObjectMapper()

/** The text of an activation QR for an activation token. */
fun activationQrText(actoken: String): String =
    Codes.reversedBase64("NoroBankPersonalAppActivationQR;;actoken=$actoken;ACTIVATION_QR_DO_NOT_CHANGE_QR_DATA=$QR_CHECK")

/** Writes [text] as a black-on-white QR code PNG with a quiet zone. */
fun writeQrPng(text: String, file: File, size: Int = 512) {
    val hints = mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
    }
    file.absoluteFile.parentFile.mkdirs()
    ImageIO.write(image, "png", file)
}

/**
 * What a person does on the bank's other channels (online banking, e-mail), for tests and local runs.
 * Parameters come from the query string (or a JSON body); answers are JSON, errors `{"error": "..."}`.
 */
fun Route.adminRoutes(bank: Bank) {
    route("/admin") {
        admin(bank, HttpMethod.Post, "/reset") {
            bank.reset()
            mapOf("reset" to true)
        }
        admin(bank, HttpMethod.Post, "/outage") { p ->
            bank.outage = p("on") != "false"
            mapOf("outage" to bank.outage)
        }
        admin(bank, HttpMethod.Get, "/mail") { p ->
            val c = bank.customer(p("username"))
            mapOf("code" to (c.lastMailCode ?: throw BankError(404, "No e-mail was sent to ${c.username}.")))
        }
        admin(bank, HttpMethod.Post, "/activation-qr") { p ->
            val c = bank.customer(p("username"))
            val a = bank.createQrActivation(c)
            val text = activationQrText(a.token)
            val file = File(System.getProperty("bank.qr.dir", "target/qr"), "activation-${c.username}.png").absoluteFile
            writeQrPng(text, file)
            log("activation QR for ${c.username} written to $file, activation code ${a.code}")
            mapOf("file" to file.path, "code" to a.code, "actoken" to a.token, "qr" to text)
        }
        admin(bank, HttpMethod.Post, "/payment-request") { p ->
            val c = bank.customer(p("username"))
            val r = bank.createPaymentRequest(c, p("receiver"), p("amount"), p("reason"))
            val fcm = bank.activeDevice(c)?.fcm
            val data = linkedMapOf("title" to "Payment approval needed",
                "message" to "${r.displayText}. Open the app to approve or decline it.", "nbpnatoken" to r.key)
            if (fcm != null) log("PUSH to $fcm: ${json.writeValueAsString(data)}")
            else log("PUSH skipped: ${c.username} has no active device with an FCM token")
            mapOf("token" to r.key, "fcm" to fcm, "data" to data)
        }
        admin(bank, HttpMethod.Post, "/payment-request/cancel") { p ->
            mapOf("canceled" to bank.cancelPaymentRequest(p("token")))
        }
        admin(bank, HttpMethod.Get, "/customer") { p ->
            val c = bank.customer(p("username"))
            val d = bank.activeDevice(c)
            linkedMapOf("username" to c.username, "name" to c.fullName, "account_number" to c.account,
                "money" to Codes.money(c.balance), "cards" to c.cards.size, "transactions" to c.transactions.size,
                "device" to d?.let { mapOf("devid" to it.devid, "model" to it.model, "fcm" to it.fcm, "state" to it.state.name) })
        }
    }
}

private fun Bank.customer(username: String): Customer =
    customers[username.trim()] ?: throw BankError(404, "No customer with username '$username'.")

private fun Route.admin(bank: Bank, method: HttpMethod, path: String, handler: ((String) -> String) -> Any) {
    route(path, method) {
        handle {
            val text = if (method == HttpMethod.Get) "" else call.receive<ByteArray>().decodeToString()
            val (status, result) = try {
                val body: Map<String, Any?> = if (text.isBlank()) emptyMap() else json.readValue(text)
                val params = call.request.queryParameters
                val param = { name: String -> params[name] ?: body[name]?.toString() ?: "" }
                HttpStatusCode.OK to synchronized(bank) { handler(param) }
            } catch (e: BankError) {
                HttpStatusCode.fromValue(e.code) to mapOf("error" to e.message)
            } catch (e: Exception) {
                HttpStatusCode.BadRequest to mapOf("error" to e.toString())
            }
            log("admin ${call.request.httpMethod.value} ${call.request.path()} -> ${status.value}")
            call.respondText(json.writeValueAsString(result), ContentType.Application.Json, status)
        }
    }
}

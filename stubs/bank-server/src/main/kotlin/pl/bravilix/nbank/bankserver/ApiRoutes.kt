// Working replacement of the bank's mobile API for local runs and tests (a stand-in, not the real service).
package pl.bravilix.nbank.bankserver

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.route

private val json = jacksonObjectMapper()

/** What a handler sees of a request: the JSON body's fields as text, the headers and the query. */
class ApiCall(private val body: Map<String, Any?>, val headers: Headers, val query: Parameters) {
    fun field(name: String): String = body[name]?.toString() ?: ""
    val auth: String get() = headers["Authorization"] ?: ""
}

/** The mobile API under /nbank/mobileapi/v1, the same on every host name. */
fun Route.apiRoutes(bank: Bank) {
    val get = HttpMethod.Get
    val post = HttpMethod.Post
    val put = HttpMethod.Put
    route("/nbank/mobileapi/v1") {
        api(bank, get, "/version") { mapOf("version" to System.getProperty("bank.min.version", "1.0.0")) }
        api(bank, get, "/lockstatus") { bank.lockStatus(it.auth, it.headers["X-DeviceID"] ?: "") }

        api(bank, post, "/activate/s1") { bank.activateStart(it.field("username"), it.field("surname")) }
        api(bank, post, "/activate/s2/email") { bank.activateEmail(it.field("actoken"), it.field("code")) }
        api(bank, post, "/activate/s2/apppin") { bank.activateSecurityCode(it.field("actoken"), it.field("code")) }
        api(bank, post, "/activate/s2/devpin") { bank.activateOldDevicePin(it.field("actoken"), it.field("code")) }
        api(bank, post, "/activate/oba") { bank.activateQrCheck(it.field("actoken")) }
        api(bank, post, "/activate/s2/oba") { bank.activateQrCode(it.field("actoken"), it.field("code")) }
        api(bank, post, "/activate/s3") {
            bank.activateFinish(it.field("actoken"), it.field("newappcode"), it.field("dvmd"), it.field("fcm"), it.field("devid"))
        }

        api(bank, post, "/session/unlock") { bank.unlock(it.auth, it.field("pin")) }
        api(bank, post, "/session/lock", nbicc = false) { bank.lock(it.auth) }
        api(bank, post, "/deactivate", nbicc = false) { bank.deactivate(it.auth, it.field("pin")) }
        api(bank, post, "/login/finger") { bank.enableFinger(it.auth, it.field("pin")) }
        api(bank, post, "/login/pin") { bank.pinChangeStart(it.auth, it.field("pin")) }
        api(bank, put, "/login/pin") { bank.pinChangeFinish(it.auth, it.field("npin")) }

        api(bank, get, "/userdata") { bank.userData(it.auth) }
        api(bank, post, "/transfer") {
            bank.transfer(it.auth, it.field("receiver"), it.field("amount"), it.field("pin"), it.field("reason"))
        }

        api(bank, get, "/apekaner/cards/get") { bank.cards(it.auth) }
        api(bank, post, "/apekaner/cards/get-full", nbicc = false) { bank.cardFull(it.field("userpin"), it.field("last4digits")) }
        api(bank, post, "/apekaner/cards/update") { bank.cardPin(it.field("pin"), it.field("last4digits")) }
        api(bank, post, "/apekaner/configure_card") {
            bank.linkCard(it.auth, it.field("cardid"), it.field("pin"), it.field("cname"))
        }
        api(bank, get, "/apekaner/apecode") { bank.apeCode(it.auth) }
        api(bank, get, "/apekaner/apecode/cancel") { bank.apeCodeCancel(it.auth) }
        api(bank, get, "/apecode") { bank.apeCode(it.auth) }

        api(bank, get, "/nbpna/tokenized_status") { bank.requestStatus(it.query["token"] ?: "") }
        api(bank, put, "/nbpna/take_action", nbicc = false) {
            bank.takeAction(it.auth, it.field("token"), it.field("action"), it.field("pin"))
        }
        api(bank, get, "/nbpna/typecodes") { ok("OK", "scopes" to mapOf(Bank.PAYMENT to "Payment approval")) }
        api(bank, get, "/nbpna/history") { bank.history(it.auth) }
        api(bank, get, "/notifications") { bank.notifications(it.auth) }

        route("{...}") { handle { answer(call, BankError(404, "Unknown request.").toAnswer()) } }
    }
}

fun BankError.toAnswer(): Map<String, Any?> =
    linkedMapOf<String, Any?>("EmersollyResponseCode" to code, "Message" to message).apply { aprc?.let { put("aprc", it) } }

/** One endpoint: check X-NBICC, parse the body, run the handler under the bank's lock, answer JSON (HTTP 200). */
private fun Route.api(bank: Bank, method: HttpMethod, path: String, nbicc: Boolean = true,
                      handler: (ApiCall) -> Map<String, Any?>) {
    route(path, method) {
        handle {
            if (synchronized(bank) { bank.outage }) {
                log("${call.request.httpMethod.value} ${call.request.path()} -> 503 (outage)")
                return@handle call.respondText("<html><body>Service unavailable</body></html>", ContentType.Text.Html, HttpStatusCode.ServiceUnavailable)
            }
            val text = if (method == HttpMethod.Get) "" else call.receive<ByteArray>().decodeToString()
            val result = try {
                if (nbicc && !Codes.nbiccValid(call.request.headers["X-NBICC"])) {
                    throw BankError(401, "Request integrity check failed.")
                }
                val request = ApiCall(parseBody(text), call.request.headers, call.request.queryParameters)
                synchronized(bank) { handler(request) }
            } catch (e: BankError) {
                e.toAnswer()
            } catch (e: Exception) {
                log("error in ${call.request.path()}: $e")
                e.printStackTrace(System.out)
                BankError(500, "Internal error.").toAnswer()
            }
            answer(call, result)
        }
    }
}

private fun parseBody(text: String): Map<String, Any?> =
    if (text.isBlank()) emptyMap() else try {
        json.readValue(text)
    } catch (e: Exception) {
        throw BankError(400, "Malformed request.")
    }

private suspend fun answer(call: ApplicationCall, result: Map<String, Any?>) {
    val code = result["EmersollyResponseCode"]
    val outcome = when {
        code == null -> "answered"
        code == 200 -> "200"
        else -> "$code${result["aprc"]?.let { " aprc $it" } ?: ""} (${result["Message"]})"
    }
    log("${call.request.httpMethod.value} ${call.request.path().removePrefix("/nbank/mobileapi/v1")} -> $outcome")
    call.respondText(json.writeValueAsString(result), ContentType.Application.Json)
}

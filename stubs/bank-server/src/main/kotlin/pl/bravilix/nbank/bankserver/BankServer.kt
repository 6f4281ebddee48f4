// Working replacement of the bank's mobile API for local runs and tests (a stand-in, not the real service).
package pl.bravilix.nbank.bankserver

import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.extensions.HashAlgorithm
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.routing.localPort
import io.ktor.server.routing.routing
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CountDownLatch

/**
 * Starts the bank's mobile API over HTTPS (port `bank.server.port`, default 443) for all its host names,
 * and a plain-HTTP admin API on 127.0.0.1 (port `bank.admin.port`, default 8089), in one Netty server.
 */
object BankServer {
    val HOSTS = listOf(
        "api.bank.example", "api.bankapp.example", "api.example-bank.example", "api.app-backend.example",
        "api.bank-service.example", "api.nbank.example", "api.mobilebank.example", "api.service.example",
        "api.bravilix.pl",
    )
    const val TRUSTSTORE_PASSWORD = "changeit"
    private const val KEY_ALIAS = "bank"

    val bank = Bank()
    private var server: EmbeddedServer<*, *>? = null

    /** Made once per JVM, so a restarted server keeps the certificate that clients already trust. */
    private val keyPassword = Codes.token()
    private val keyStore: KeyStore by lazy {
        buildKeyStore {
            certificate(KEY_ALIAS) {
                password = keyPassword
                domains = HOSTS + "localhost"
                keySizeInBits = 2048
                hash = HashAlgorithm.SHA256
                daysValid = 3650
            }
        }
    }

    /** The JKS trust store holding the server's certificate (written at start). */
    val trustStoreFile: File
        get() = File(System.getProperty("bank.server.truststore", "target/bank-truststore.jks")).absoluteFile

    @Synchronized
    fun start() {
        if (server != null) return
        val apiPort = Integer.getInteger("bank.server.port", 443)
        val adminPort = Integer.getInteger("bank.admin.port", 8089)
        synchronized(bank) { bank.reset() }

        writeTrustStore(keyStore)

        val s = embeddedServer(Netty, configure = {
            // HTTP/1.1 only: a bodiless HTTP/2 POST would leave Ktor waiting for a body that never comes.
            enableHttp2 = false
            connector {
                host = "127.0.0.1"
                port = adminPort
            }
            sslConnector(keyStore, KEY_ALIAS, { keyPassword.toCharArray() }, { keyPassword.toCharArray() }) {
                host = System.getProperty("bank.server.host", "127.0.0.1")
                port = apiPort
            }
        }) {
            routing {
                localPort(apiPort) { apiRoutes(bank) }
                localPort(adminPort) { adminRoutes(bank) }
            }
        }
        try {
            s.start(wait = false)
        } catch (e: Exception) {
            s.stop(0, 500) // e.g. a port in use: free the other connector too
            throw e
        }
        server = s
        log("mobile API on https://<host>:$apiPort/nbank/mobileapi/v1 for ${HOSTS.joinToString(", ")}")
        log("admin API on http://127.0.0.1:$adminPort/admin, trust store $trustStoreFile")
    }

    @Synchronized
    fun stop() {
        val s = server ?: return
        server = null
        s.stop(200, 2000)
        log("stopped")
    }

    private fun writeTrustStore(keyStore: KeyStore) {
        val trust = KeyStore.getInstance("JKS")
        trust.load(null, null)
        trust.setCertificateEntry(KEY_ALIAS, keyStore.getCertificate(KEY_ALIAS))
        val file = trustStoreFile
        file.parentFile.mkdirs()
        file.outputStream().use { trust.store(it, TRUSTSTORE_PASSWORD.toCharArray()) }
    }
}

/** Runs the server alone until the process is stopped. */
fun main() {
    val done = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread {
        BankServer.stop()
        done.countDown()
    })
    BankServer.start()
    done.await()
}

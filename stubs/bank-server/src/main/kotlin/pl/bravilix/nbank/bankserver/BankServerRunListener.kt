// Working replacement of the bank's mobile API for local runs and tests (a stand-in, not the real service).
package pl.bravilix.nbank.bankserver

import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

/**
 * Starts the bank server inside the test JVM (register with surefire's `listener` property) and makes
 * the JVM trust its certificate, unless a trust store is already configured.
 */
class BankServerRunListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        BankServer.start()
        setIfAbsent("javax.net.ssl.trustStore", BankServer.trustStoreFile.absolutePath)
        setIfAbsent("javax.net.ssl.trustStorePassword", BankServer.TRUSTSTORE_PASSWORD)
        setIfAbsent("javax.net.ssl.trustStoreType", "JKS")
    }

    override fun testRunFinished(result: Result?) {
        BankServer.stop()
    }

    private fun setIfAbsent(key: String, value: String) {
        if (System.getProperty(key).isNullOrEmpty()) System.setProperty(key, value)
    }
}

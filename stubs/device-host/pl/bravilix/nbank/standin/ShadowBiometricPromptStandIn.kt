// Stand-in for the fingerprint sensor: a Robolectric shadow of the framework BiometricPrompt that
// keeps what authenticate(...) was given (crypto object, executor, callback) and lets the host
// succeed, fail or end with an error. Robolectric's own shadow answers without the crypto object.
package pl.bravilix.nbank.standin

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BiometricPrompt::class)
class ShadowBiometricPromptStandIn {
    private class Request(val crypto: BiometricPrompt.CryptoObject?, val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback)

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        pending = Request(crypto, executor, callback)
    }

    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        pending = Request(null, executor, callback)
    }

    companion object {
        private var pending: Request? = null

        /** Whether a prompt is waiting for a finger. */
        val isShowing: Boolean get() = pending != null

        /** A known finger: the prompt's crypto object comes back unlocked. */
        fun succeed() = take().run {
            val result = BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
            executor.execute { callback.onAuthenticationSucceeded(result) }
        }

        /** An unknown finger: the prompt stays up. */
        fun fail() = checkNotNull(pending) { "no prompt is showing" }.run {
            executor.execute { callback.onAuthenticationFailed() }
        }

        /** The prompt ends with an error, such as BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED. */
        fun error(code: Int, message: String) = take().run {
            executor.execute { callback.onAuthenticationError(code, message) }
        }

        fun reset() { pending = null }

        private fun take() = checkNotNull(pending) { "no prompt is showing" }.also { pending = null }
    }
}

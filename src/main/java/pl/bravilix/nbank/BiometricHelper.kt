package pl.bravilix.nbank

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * Alias of the AndroidKeyStore key that encrypts the fingerprint-login PIN.
 */
const val fingerKeyAlias = "kn"

/**
 * The AES key in AndroidKeyStore that only a fingerprint unlocks, and the cipher used with it.
 */
class BiometricHelper(context: Context) {
    val cipher: Cipher = Cipher.getInstance(
        "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_CBC}/${KeyProperties.ENCRYPTION_PADDING_PKCS7}"
    )

    fun getOrCreateSecretKey(keyName: String): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyName, null) as SecretKey?)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Null when a new fingerprint was enrolled since the key was made: the key is invalidated and
     * the stored PIN can no longer be decrypted.
     */
    fun getInitializedCipherForDecryption(iv: ByteArray, keyName: String): Cipher? = try {
        cipher.apply { init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(keyName), IvParameterSpec(iv)) }
    } catch (e: KeyPermanentlyInvalidatedException) {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(keyName)
        null
    }
}

/**
 * Asks for a fingerprint and hands the unlocked cipher back in the result. callers are the helper
 * and key name the cipher comes from.
 */
fun showBiometricPrompt(
    activity: FragmentActivity,
    onSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
    onError: (Int) -> Unit,
    callers: List<Any>,
    cipher: Cipher
) {
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess(result)
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errorCode)
    }
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Noro Bank")
        .setSubtitle("Confirm with your fingerprint")
        .setNegativeButtonText("Cancel")
        .build()
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
        .authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
}

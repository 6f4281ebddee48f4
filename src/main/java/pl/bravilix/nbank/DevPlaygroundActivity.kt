/*
 * Shows a one-button screen that decrypts a stored PIN behind a biometric prompt. onCreate fills
 * the file-private bioHelper and bioprefs before composing. The button calls
 * authenticateAndDecrypt, which reads the IV from bioprefs and gets a decryption cipher for
 * fingerKeyAlias from bioHelper. It then passes that cipher to showBiometricPrompt. On success it
 * decrypts the stored data with the cipher returned in the result and shows the text in a toast.
 * Missing preference values are detected by the default "d" and reported with a toast.
 */
package pl.bravilix.nbank

import androidx.compose.material3.MaterialTheme
import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DevPlaygroundActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both lateinit globals are set here, before setContent, so the button handler can read
        // them; reading either before any onCreate throws UninitializedPropertyAccessException.
        pl.bravilix.nbank.bioHelper = BiometricHelper(this)
        pl.bravilix.nbank.bioprefs = getSharedPreferences("pl.bravilix.nbank.biologindata", Context.MODE_PRIVATE)
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                DevPlaygroundScreen()
            }
        }
    }
}

/**
 * Shared by the activity and authenticateAndDecrypt, and replaced on every onCreate.
 */
private lateinit var bioHelper : BiometricHelper

private lateinit var bioprefs : SharedPreferences

@Composable
@Preview(showBackground = true)
fun DevPlaygroundScreen() {
    val brush = Brush.horizontalGradient(listOf(Color(0xFF394555), Color(0xFF181F28)))
    // The click passes this composition context to authenticateAndDecrypt, which casts it to
    // FragmentActivity.
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF748CAB),
            )
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Dev Playground",
                    color = Color.Black,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font
                )
                Spacer(modifier = Modifier.height(8.dp))
                Button(
                    onClick = {
                        authenticateAndDecrypt(context, bioHelper)
                    },
                    modifier = Modifier
                        .height(48.dp)
                        .padding(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xBF000000)
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("Decrypt the stored PIN", color = Color(0xFF748CAB), fontFamily = font)
                }
            }
        }
    }
}

fun authenticateAndDecrypt(context: Context, bioHelper: BiometricHelper) {
    // Throws ClassCastException when the context is not a FragmentActivity.
    val activity = context as FragmentActivity
    // "d" is the default when the key is absent, so it marks a missing IV.
    val ivString: String = bioprefs.getString("encIV", "d") as String
    if (ivString == "d") {
        Toast.makeText(activity, "Cannot perform the login.", Toast.LENGTH_LONG).show()
    } else {
        // Stored as the string form of a byte list, e.g. "[1, -2, 3]"
        val ivArray : ByteArray = ivString.removeSurrounding("[", "]")
            .split(", ")
            .map { it.toByte() }
            .toByteArray()
        // The cipher is set up with the parsed IV before the prompt. On success the prompt result
        // carries it back in cryptoObject. The !! below throws before any prompt if this is null.
        val cipher = bioHelper.getInitializedCipherForDecryption(ivArray, fingerKeyAlias)
        showBiometricPrompt(
            activity = activity,
            onSuccess = { result ->
                val data: String = bioprefs.getString("encData", "d") as String
                if(data == "d")
                {
                    // Reached when authentication succeeded but no encData entry exists.
                    Toast.makeText(activity, "Cannot perform the login.", Toast.LENGTH_LONG).show()
                }
                else {
                    // Parsed the same way as the IV; a token that is not a number in -128..127
                    // makes toByte throw NumberFormatException.
                    val dataArray : ByteArray = data.removeSurrounding("[", "]")
                        .split(", ")
                        .map { it.toByte() }
                        .toByteArray()
                    // Cipher.doFinal can throw BadPaddingException or IllegalBlockSizeException.
                    // It yields null when the result holds no cryptoObject or cipher, and then
                    // decrypted stays empty.
                    val decryptedBytes = result.cryptoObject?.cipher?.doFinal(dataArray)
                    var decrypted : String = ""
                    if(decryptedBytes != null) {
                        for(i in 0..decryptedBytes.size-1) {
                            decrypted += decryptedBytes[i].toInt().toChar()
                        }
                    }
                    Toast.makeText(activity, "Decrypted: $decrypted", Toast.LENGTH_LONG).show()
                }
            },
            onError = { errorMessage ->
                Toast.makeText(activity, "Fingerprint error: $errorMessage", Toast.LENGTH_SHORT).show()
            },
            callers = listOf(bioHelper, fingerKeyAlias),
            cipher = cipher!!
        )
    }
}

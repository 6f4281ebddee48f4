package pl.bravilix.nbank

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class DevPlaygroundActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both globals are assigned before super.onCreate and setContent, so they exist before the
        // PIN screen composes.
        pl.bravilix.nbank.bioHelper = BiometricHelper(this)
        pl.bravilix.nbank.bioprefs = getSharedPreferences("pl.bravilix.nbank.biologindata", Context.MODE_PRIVATE)
        super.onCreate(savedInstanceState)
        setContent {
            ObaAppTheme {
                PinLoginScreen(false)
            }
        }
    }
}

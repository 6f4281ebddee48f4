package pl.bravilix.nbank

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {
    @SuppressLint("UnsafeIntentLaunch", "CoroutineCreationDuringComposition")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each gate starts another activity and returns, so later checks and network calls never
        // run.
        if (!NetworkUtils.isInternetAvailable(this)) {
            startActivity(Intent(this, NoInternetActivity::class.java))
            return
        }


        val udata = getSharedPreferences("pl.bravilix.nbank.userdata", Context.MODE_PRIVATE)
        fing = udata.getBoolean("uFin", false)

        // When uFin is false, uAFin is forced to false before being read, so aufing can only be
        // true if uFin is true.
        if (!fing) {
            udata.edit().putBoolean("uAFin", false).commit()
        }

        aufing = udata.getBoolean("uAFin", false)

        // A missing token comes back as the string "null", which is handled at the branch that
        // opens WelcomeActivity.
        val uTkn = udata.getString("uToken", "null")

        val uFin = udata.getBoolean("uFin", false)

        val uAFin = udata.getBoolean("uAFin", false)

        if(uTkn != null) {
            // Only the part of the stored token before the first "*" is compared with this fixed
            // list. A match sets testacc, and that skips FLAG_SECURE further down.
            if (listOf("ODkzNzU1MjkuNTUzYzMyOQ", "MjU0MjUzNTIuMTgzZjVjOA", "ODQ2MDg5NDAuNTBiMDdhYw").contains(uTkn.split("*")[0])) {
                testacc = true
            }
        }


        if (DeviceIdProvider.isDeviceRooted(this)) {
            startActivity(Intent(this, SysModifiedDetectedActivity::class.java))
            return
        }

        // Sprawdź wersję aplikacji
        val iApp = checkVersion(this)
        if (iApp == -1) {
            startActivity(Intent(this, OutdatedAppActivity::class.java))
            return
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Wyłącz robienie screenshotów
        if(!testacc) {
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        nbatkn = intent.getStringExtra("nbatoken")

        setContent {
            MainBG()
            setStatusBarColor()
        }


        // This runs after setContent, so the background is already set before WelcomeActivity
        // starts.
        if (uTkn == "null") {
            udata.edit().putBoolean("uFin", false).commit()
            udata.edit().putBoolean("uAFin", false).commit()
            startActivity(Intent(this, WelcomeActivity::class.java))
            return
        }



        if(!uFin) {
            udata.edit().putBoolean("uFin", false).commit()
        }
        if(!uAFin) {
            udata.edit().putBoolean("uAFin", false).commit()
        }

        // sprawdź status lockdown - jak 200, to zostaw w spokoju
        val client = HttpClient()
        val mapper = jacksonObjectMapper()
        GlobalScope.launch(Dispatchers.Main) {
            val resp = client.get("https://api.bank-service.example/nbank/mobileapi/v1/lockstatus") {
                contentType(ContentType.Application.Json)

                // Dodaj nagłówek Authorization
                headers {
                    append("X-NBICC", htpiccode())
                    append(
                        "Authorization",
                        uTkn.toString()
                    ) // Dodaj uTkn jako wartość nagłówka Authorization
                    append("X-DeviceID", DeviceIdProvider.getAndroidId(this@MainActivity))
                }
            }.body<String>()

            val jsonMap = mapper.readValue(resp, object : TypeReference<Map<String, Any>>() {})
            val rMsg = jsonMap["Message"]

            // UTkn is set only after the lockstatus response has been fetched and parsed, so a
            // failed request leaves this line unreached.
            UTkn = uTkn

            // Jackson reads small JSON integers into an untyped Map as Int, so this matches 200
            // only when it is sent as a plain number, not a string.
            if (jsonMap["EmersollyResponseCode"] == 200) {
                if(nbatkn != null) {
                    val currentActivity = this@MainActivity
                    val intent = Intent(currentActivity, NBPNARequestActivity::class.java)
                    intent.putExtra("token", nbatkn)
                    startActivity(intent)
                    return@launch
                } else {
                    startActivity(Intent(this@MainActivity, DashMainActivity::class.java))
                    // dashboard time
                }
            } else {
                // Only these two aprc codes remove the stored token and call startFresh. Any other
                // non-200 response goes to PINActivity.
                if(jsonMap["aprc"] == 403766 || jsonMap["aprc"] == 401766) {
                    udata.edit().remove("uToken").commit();
                    startFresh(this@MainActivity);
                    return@launch
                }

                // The same extra is passed on under the key "nbatoken" here, but under "token" to
                // NBPNARequestActivity.
                if(nbatkn != null) {
                    val currentActivity = this@MainActivity
                    val intent = Intent(currentActivity, PINActivity::class.java)
                    intent.putExtra("nbatoken", nbatkn)
                    startActivity(intent)
                    return@launch
                } else {
                    startActivity(Intent(this@MainActivity, PINActivity::class.java))
                }
            }
        }

    }

    private fun setStatusBarColor() {
        val window = window
        val statusBarColor = Color(0xFF748CAB).toArgb()
        window.statusBarColor = statusBarColor

        // Clearing APPEARANCE_LIGHT_STATUS_BARS makes the status bar icons light against the
        // 0xFF748CAB bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+
            val controller = window.insetsController
            controller?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // Starsze wersje: ustaw flagę na przestarzałe FLAGS
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    // sprawdzanie wersji aplikacji
    private fun checkVersion(ctx: Context): Int {
        // runBlocking holds onCreate until the version request and comparison finish.
        return runBlocking {
            fun compareVersions(version1: String, version2: String): String {
                // matchEntire requires exactly three numeric parts plus optional letters, so "1.2"
                // or "1.2.3-beta" throws IllegalArgumentException.
                val regex = Regex("(\\d+)\\.(\\d+)\\.(\\d+)([a-zA-Z]*)")

                data class ParsedVersion(
                    val major: Int,
                    val minor: Int,
                    val patch: Int,
                    val suffix: String
                )

                fun parse(regex: Regex, version: String): ParsedVersion {
                    val match = regex.matchEntire(version) ?: throw IllegalArgumentException("Invalid version: $version")
                    val (major, minor, patch, suffix) = match.destructured
                    return ParsedVersion(
                        major.toInt(),
                        minor.toInt(),
                        patch.toInt(),
                        suffix.ifEmpty { "" }
                    )
                }

                val v1 = parse(regex, version1)
                val v2 = parse(regex, version2)

                when {
                    v1.major != v2.major -> return if (v1.major < v2.major) "older" else "newer"
                    v1.minor != v2.minor -> return if (v1.minor < v2.minor) "older" else "newer"
                    v1.patch != v2.patch -> return if (v1.patch < v2.patch) "older" else "newer"
                    // Suffixes compare as plain strings, so an empty suffix is older than any
                    // letter ("1.2.3" < "1.2.3a"), and uppercase letters sort before lowercase.
                    v1.suffix != v2.suffix -> return if (v1.suffix < v2.suffix) "older" else "newer"
                    else -> return "equal"
                }
            }

            val client = HttpClient()
            val mapper = jacksonObjectMapper()

            val resp = client.get("https://api.bank-service.example/nbank/mobileapi/v1/version") {
                contentType(ContentType.Application.Json)

                headers {
                    append("X-NBICC", htpiccode())
                }
            }.body<String>()

            val jsonMap = mapper.readValue(resp, object : TypeReference<Map<String, Any>>() {})
            // The cast throws if "version" is missing or is not a string.
            val nver = jsonMap["version"] as String
            val pi = packageManager.getPackageInfo(packageName, 0);
            val version: String = pi.versionName.toString()
            // Only "older" maps to -1, which opens OutdatedAppActivity. Equal or newer versions
            // continue.
            return@runBlocking when (compareVersions(version, nver)) {
                "older" -> -1
                "equal" -> 0
                "newer" -> 1
                else -> 0
            };
        }
    }
}

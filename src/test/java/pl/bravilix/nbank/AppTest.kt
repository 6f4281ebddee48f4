package pl.bravilix.nbank

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.bravilix.nbank.standin.AndroidKeyStoreStandIn
import pl.bravilix.nbank.standin.ShadowBiometricPromptStandIn

/**
 * The host's part around the app, as Android and the bank's other channels do it: the device
 * (id, network, permissions, key store, fingerprint sensor), launching what the app starts, and
 * running the main looper while the app waits for the bank.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowBiometricPromptStandIn::class])
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    private var top: ActivityController<out Activity>? = null
    private val crashes = mutableListOf<Throwable>()
    protected val current: Activity get() = checkNotNull(top).get()

    @Before
    fun device() {
        admin("POST", "/admin/reset")
        // An exception nothing catches on the main thread ends the app's process on a device.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // Frames come as the test lets time pass, so endless animations (the loading spinners) end too.
        ShadowChoreographer.setPaused(true)
        AndroidKeyStoreStandIn.install()
        ShadowBiometricPromptStandIn.reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
    }

    /**
     * Closes the app and lets the main looper finish its work: Robolectric drops what is still
     * queued at the end of a test, and a dropped Compose dispatch would leave later tests unable to
     * recompose.
     */
    @After
    fun closeApp() {
        closeTop()
        top = null
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        Thread.currentThread().uncaughtExceptionHandler = null
        crashes.firstOrNull()?.let { throw AssertionError("the app crashed", it) }
    }

    private fun closeTop() {
        top?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    /** Starts an Activity the way the launcher or the system does; the one before it goes away. */
    protected fun <A : Activity> launch(type: Class<A>, intent: Intent = Intent(app, type)): A {
        closeTop()
        val controller = Robolectric.buildActivity(type, intent).setup()
        top = controller
        return controller.get()
    }

    /** Launches the next Activity the app has started, as Android would. */
    protected fun follow(): Activity {
        val next = await { shadowOf(app).nextStartedActivity }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(next.component!!.className) as Class<Activity>, next)
    }

    /** Delivers an intent to the Activity in front, as Android does for a tag tapped on the phone. */
    protected fun deliver(intent: Intent) {
        checkNotNull(top).newIntent(intent)
    }

    /** Follows the app until the given screen is in front. */
    protected fun <A : Activity> reach(type: Class<A>): A {
        while (top?.get()?.javaClass != type) {
            val from = top?.get()?.javaClass?.simpleName
            try {
                follow()
            } catch (e: IllegalStateException) {
                throw AssertionError("stayed on $from instead of reaching ${type.simpleName}; last toast: ${lastToast()}", e)
            }
        }
        @Suppress("UNCHECKED_CAST")
        return current as A
    }

    /** Runs the main looper (and lets real time pass for the bank's answers) until probe gives a value. */
    protected fun <T : Any> await(seconds: Long = 20, probe: () -> T?): T {
        val deadline = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (true) {
            probe()?.let { return it }
            check(System.nanoTime() < deadline) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /**
     * The semantics of what is on screen now: every Compose root in the app's windows (screens and
     * dialogs), merged as accessibility services see them. Each root is first measured and laid
     * out, as the frame a device draws would do (Robolectric draws none).
     */
    @OptIn(ExperimentalComposeUiApi::class)
    protected fun nodes(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        fun composeRoots(view: View): List<RootForTest> = when (view) {
            is RootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
            else -> emptyList()
        }
        fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow }
            .flatMap(::composeRoots).onEach { it.measureAndLayoutForTest() }.flatMap { flatten(it.semanticsOwner.rootSemanticsNode) }
    }

    protected fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ")

    protected fun hasText(text: String) = nodes().any { text in it.text() }

    /** Waits for the text to leave the screen. */
    protected fun awaitGone(text: String) = await { (!hasText(text)).takeIf { it } }

    /** Lets the app run for a while with nothing to wait for. */
    protected fun letRun(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    protected fun awaitText(text: String) = try {
        await { nodes().firstOrNull { text in it.text() } }
    } catch (e: IllegalStateException) {
        throw AssertionError("\"$text\" not shown on ${top?.get()?.javaClass?.simpleName}; shown: " + nodes().map { it.text() }.filter { it.isNotEmpty() })
    }

    /**
     * Taps the control labelled (or described, for a picture) exactly with text, as a user's finger
     * does; a list is swiped on while the control is not in view.
     */
    protected fun tap(text: String) {
        val control = await {
            val shown = nodes()
            shown.lastOrNull { node ->
                SemanticsActions.OnClick in node.config && (node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                    text in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            } ?: null.also {
                shown.filter { SemanticsActions.ScrollToIndex in it.config }
                    .forEach { it.config[SemanticsActions.ScrollBy].action!!(0f, 300f) }
                letRun(300)
            }
        }
        control.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private val fields = mutableMapOf<String, Int>()

    /**
     * Taps the index-th control (left to right) that shows only a picture: the topbar's refresh,
     * settings and lock, the PIN pad's fingerprint key.
     */
    protected fun tapPicture(index: Int) {
        val controls = await {
            nodes().filter { SemanticsActions.OnClick in it.config && it.text().isEmpty() && SemanticsProperties.ContentDescription !in it.config }
                .sortedBy { it.boundsInRoot.left }.takeIf { it.size > index }
        }
        controls[index].config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Types into the text field showing the given placeholder (or that showed it, once it has text). */
    protected fun type(placeholder: String, value: String) {
        val field = await {
            nodes().firstOrNull { SemanticsActions.SetText in it.config && (placeholder in it.text() || fields[placeholder] == it.id) }
        }
        fields[placeholder] = field.id
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    /** Taps the digits of a PIN on the on-screen keypad. */
    protected fun keypad(pin: String) = pin.forEach { tap(it.toString()) }

    protected fun lastToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

    /** Waits for the app to show this message. */
    protected fun awaitToast(message: String) = try {
        await { lastToast()?.takeIf { it == message } }
    } catch (e: IllegalStateException) {
        throw AssertionError("expected the message \"$message\", last shown: ${lastToast()}")
    }

    /** The bank's mobile API goes down: every request gets a gateway's error page, not the bank's JSON. */
    protected fun outage(on: Boolean = true) = admin("POST", "/admin/outage", "on" to "$on")

    /** Waits for the app to tell that it could not reach the bank; the next wait needs a new message. */
    protected fun awaitNoConnection() {
        awaitToast("Cannot connect to Noro Bank. Please check your device connection.")
        org.robolectric.shadows.ShadowToast.reset()
    }

    protected fun prefs(name: String = "pl.bravilix.nbank.userdata") = app.getSharedPreferences(name, 0)

    /** An installation that is already activated with the seed device of Jan Kowalski. */
    protected fun activatedAsJan() {
        prefs().edit().putString("uToken", JAN_TOKEN).commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, JAN_DEVICE)
    }

    /** Jan unlocks the app with the PIN; MainActivity then goes to the dashboard. */
    protected fun unlockedAsJan(): DashMainActivity {
        activatedAsJan()
        launch(MainActivity::class.java)
        reach(PINActivity::class.java)
        keypad(JAN_PIN)
        tap("Continue")
        return reach(DashMainActivity::class.java).also { awaitText("1500.00 PLN") }
    }

    /** The topbar's lock control, confirmed: the app restarts and asks for the PIN. */
    protected fun lockFromTopbar(): PINActivity {
        tapPicture(2)
        tap("Yes")
        return reach(PINActivity::class.java)
    }

    /** Jan opens Settings with the dashboard's topbar. */
    protected fun settingsAsJan() {
        unlockedAsJan()
        tapPicture(1)
        reach(SettingsActivity::class.java)
        awaitText("Jan Kowalski")
    }

    /** A known finger on the sensor, once the app shows the prompt. */
    protected fun fingerOnSensor() {
        await { ShadowBiometricPromptStandIn.isShowing.takeIf { it } }
        ShadowBiometricPromptStandIn.succeed()
    }

    /** Settings → Login and authorisation → Fingerprint login: the finger PIN is kept, encrypted by the fingerprint key. */
    protected fun enableFingerprintLogin() {
        settingsAsJan()
        tap("Login and authorisation")
        reach(AppAccessActivity::class.java)
        tap("Fingerprint login (OFF)")
        awaitText("You are setting up fingerprint login")
        keypad(JAN_PIN)
        tap("CONFIRM")
        fingerOnSensor()
        awaitText("Fingerprint login (ON)")
        awaitToast("Fingerprint login enabled!")
    }

    companion object {
        const val DEVICE_ID = "device-test"
        const val JAN_TOKEN = "seed-token-jan-1"
        const val JAN_DEVICE = "device-jan-1"
        const val JAN_PIN = "1234"
        const val JAN_ACCOUNT = "NB 1000 0000 0000 0001"
        const val ANNA_ACCOUNT = "NB 2000 0000 0000 0002"

        /** The bank's other channels (e-mail, online banking) and its books, on its loopback admin port. */
        fun admin(method: String, path: String, vararg query: Pair<String, String>): Map<String, Any?> {
            val params = query.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
            val url = URI("http://127.0.0.1:" + Integer.getInteger("bank.admin.port", 8089) + path + if (params.isEmpty()) "" else "?$params").toURL()
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = method
            return connection.inputStream.use { jacksonObjectMapper().readValue(it) }
        }
    }
}

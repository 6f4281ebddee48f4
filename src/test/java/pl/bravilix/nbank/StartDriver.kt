package pl.bravilix.nbank

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a launcher tap does: MainActivity on this device, then each screen the app
 * itself starts, until it starts no other. Prints the screen reached and writes its screenshot to
 * target/start-screen.png. Run with `mvn test -Dtest=StartDriver` (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartDriver : AppTest() {
    @Test
    fun start() {
        var screen: Activity = launch(MainActivity::class.java)
        while (true) {
            val next = try {
                await(5) { shadowOf(app).nextStartedActivity }
            } catch (e: IllegalStateException) {
                break
            }
            @Suppress("UNCHECKED_CAST")
            screen = launch(Class.forName(next.component!!.className) as Class<Activity>, next)
        }
        letRun(1000)
        println("The app started on ${screen.javaClass.simpleName}: " + nodes().map { it.text() }.filter { it.isNotEmpty() })
        val view = screen.window.decorView.rootView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}

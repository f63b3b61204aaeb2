package id.altavik.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Portal
import java.io.File
import java.nio.file.Path
import java.time.Duration

/**
 * The start, kept out of the test run: the Android host's part only. It brings up MainActivity
 * through Robolectric against the portal stand-in serving stubs/portal, turns the main looper for
 * -Dlaunch.seconds (300 by default), and whenever the screen changes prints its texts and saves it
 * as target/screen-N.png.
 *
 *   mvn test -Dtest=Launch -Dlaunch.seconds=600
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
class Launch {
    @Test fun run() {
        val portal = Portal.start(Path.of("stubs/portal"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = controller.get().window.decorView
        val end = System.currentTimeMillis() + System.getProperty("launch.seconds", "300").toLong() * 1000
        var shown = emptyList<String>()
        var count = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val now = texts(screen) + screen.find(WebView::class.java).map { "[page ${shadowOf(it).lastLoadedUrl}]" }
            if (now != shown) {
                shown = now
                val file = File("target/screen-${++count}.png")
                val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(picture))
                file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("--- screen $count, $file\n" + now.joinToString("\n"))
            }
            Thread.sleep(100)
        }
        controller.destroy()
        portal.stop()
    }
}

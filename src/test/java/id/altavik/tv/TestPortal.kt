package id.altavik.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.Portal
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files

/** The portal stand-in, started for a test class on a folder that its tests fill. */
object TestPortal {
    lateinit var folder: File
    private lateinit var portal: Portal

    fun start() {
        folder = Files.createTempDirectory("portal").toFile()
        portal = Portal.start(folder.toPath())
    }

    fun stop() {
        portal.stop()
        folder.deleteRecursively()
    }

    fun put(path: String, bytes: ByteArray) = File(folder, path.removePrefix("/")).apply { parentFile!!.mkdirs() }.writeBytes(bytes)

    /** Pairs a waiting code at the register page, as a phone would. */
    fun register(code: String, name: String = "Masjid Uji") {
        val conn = URL(BuildConfig.REGISTER_URL).openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write("code=$code&name=${URLEncoder.encode(name, "UTF-8")}".toByteArray()) }
        check(conn.responseCode == 200) { "register: ${conn.responseCode}" }
    }

    /** A box paired through Api, as the start pairs it. */
    fun pair(): Api.Pairing.Paired {
        val code = Api.requestCode()
        register(code)
        return Api.poll(code) as Api.Pairing.Paired
    }
}

/** Turns the main looper until [done], while the app's threads work. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Every view of [type] under this one, this one included. */
fun <T : View> View.find(type: Class<T>): List<T> =
    listOfNotNull(if (type.isInstance(this)) type.cast(this) else null) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).find(type) } } ?: emptyList())

/** Every text shown under [view], in order. */
fun texts(view: View): List<String> = view.find(TextView::class.java).map { it.text.toString() }

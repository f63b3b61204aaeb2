/*
 * Runs MainActivity under Robolectric against TestPortal. waitFor turns the main looper while the
 * pairing thread and the worker talk to the portal. Each test ends by destroying the activity,
 * which stops those loops, before the portal goes.
 */
package id.altavik.tv

import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(context)
    private lateinit var controller: ActivityController<MainActivity>

    @Before fun up() = TestPortal.start()
    @After fun down() {
        controller.destroy()
        TestPortal.stop()
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get().window.decorView
    /**
     * Saving the token and URL first makes onCreate go straight to the page.
     */
    private fun startPaired() = TestPortal.pair().let {
        prefs.token = it.token
        prefs.tvUrl = it.tvUrl
        start()
    }
    private fun click(screen: android.view.View, text: Int) =
        screen.find(Button::class.java).first { it.text == context.getString(text) }.performClick()

    @Test fun unpairedStartShowsACodeAndPairingItLeadsToThePage() {
        val screen = start()
        // The code is shown as two groups of three digits; the spaces are removed before it is
        // registered.
        val code = Regex("\\d{3} \\d{3}")
        waitFor { screen.find(TextView::class.java).any { code.matches(it.text) } }
        TestPortal.register(texts(screen).first { code.matches(it) }.replace(" ", ""), "Masjid Al-Ikhlas")
        // The WebView appears once the pairing loop sees Paired and switches screens.
        waitFor { screen.find(WebView::class.java).isNotEmpty() }
        assertEquals("Masjid Al-Ikhlas", prefs.masjidName)
        assertTrue(prefs.tvUrl!!.startsWith("https://app.tvportal.example/"))
        assertEquals(prefs.tvUrl, shadowOf(screen.find(WebView::class.java).single()).lastLoadedUrl)
    }

    @Test fun thePageIsServedWhatTheBoxSynced() {
        val poster = ByteArray(5000) { it.toByte() }
        TestPortal.put("media/poster.png", poster)
        val web = startPaired().find(WebView::class.java).single()
        // One ready asset means the first check has finished its sync.
        waitFor { prefs.assetsReady == 1 }
        // A hand-built request on the page host, fed straight to the client that showTv installed.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(prefs.tvUrl).buildUpon().path("/media/poster.png").build()
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertArrayEquals(poster, shadowOf(web).webViewClient.shouldInterceptRequest(web, request)?.data?.readBytes())
    }

    @Test fun aNewerOfferPromptsOnceAndYesHandsTheApkToTheInstaller() {
        TestPortal.put("8-1.0.7.apk", ByteArray(5000))
        // Without the install permission the box never installs by itself, whatever the hour.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        val screen = startPaired()
        val title = context.getString(R.string.update_prompt_title)
        // The prompt comes from the first check, run as soon as the page appears.
        waitFor { title in texts(screen) }
        // The offer read for 8-1.0.7.apk carries version code 8, recorded before the prompt shows.
        assertEquals(8, prefs.updatePromptedCode)

        // The menu's refresh checks again and reloads the page, without a second prompt.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        click(screen, R.string.menu_refresh)
        // The refresh's done callback reloads the page once after its check; that check finds the
        // same code prompted moments ago and shows no second prompt.
        waitFor { shadowOf(screen.find(WebView::class.java).single()).reloadInvocations == 1 }
        assertEquals(1, texts(screen).count { it == title })

        // Granted now so Yes installs instead of opening the settings screen.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        click(screen, R.string.update_prompt_yes)
        assertFalse(title in texts(screen))
        // The note is written on the worker thread, so the test waits for it.
        waitFor { prefs.notes.any { it.endsWith("Pembaruan 1.0.7 diserahkan ke sistem") } }
        assertEquals(1, context.packageManager.packageInstaller.mySessions.size)
    }

    @Test fun menuUnpairGoesBackToPairingKeepingNotesAndCounts() {
        prefs.token = "token"
        prefs.tvUrl = "https://app.tvportal.example/tv/1"
        prefs.assetsReady = 2
        prefs.assetsTotal = 3
        prefs.note("kept")
        val screen = start()
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertTrue(context.getString(R.string.menu_title) in texts(screen))
        // No offer is stored, so the menu has no update entry.
        assertFalse(context.getString(R.string.menu_update) in texts(screen))
        click(screen, R.string.menu_unpair)
        assertTrue(context.getString(R.string.pairing_title) in texts(screen))
        assertNull(prefs.token)
        // Clearing the prefs leaves the asset counts and notes as they were.
        assertEquals(2 to 3, prefs.assetsReady to prefs.assetsTotal)
        assertTrue(prefs.notes.any { it.endsWith("kept") })
    }
}

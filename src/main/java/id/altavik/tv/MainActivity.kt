/*
 * Runs the box's single screen: with no saved token it shows a pairing screen whose background
 * thread requests and polls a code, and once paired it swaps in a WebView of the masjid's page
 * whose requests are answered from the asset cache where it can. Portal checks (manifest, asset
 * sync, update decisions) run one after another on a single worker thread. They run once when the
 * page appears, every thirty minutes from a main-thread timer, and from the menu's refresh.
 * Background threads read the alive flag and the pairing field to know when to stop.
 */
package id.altavik.tv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * The box's one screen: pairing until it has a token, then the masjid's page, with the update
 * prompt and the side menu laid over it.
 */
class MainActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var cache: AssetCache
    private lateinit var root: FrameLayout
    private val main = Handler(Looper.getMainLooper())
    /** Checks and installs run one at a time, so two passes never write the same file. */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set false in onDestroy; the pairing loop and each asset sync read it to stop early.
     */
    @Volatile private var alive = true
    /** The pairing screen on show; its loop ends once another screen replaces it. */
    @Volatile private var pairing: PairingScreen? = null
    private var webView: WebView? = null
    private var menu: SideMenu? = null

    /**
     * Re-posts itself after each run, so checks repeat every CHECK_EVERY_MS; while unpaired, check
     * finds no token and does nothing.
     */
    private val timer = object : Runnable {
        override fun run() {
            check()
            main.postDelayed(this, CHECK_EVERY_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        cache = AssetCache(this)
        root = FrameLayout(this)
        setContentView(root)
        if (prefs.token == null) showPairing() else showTv()
        // The first timed check comes thirty minutes after start; showTv has already run one at
        // once when paired.
        main.postDelayed(timer, CHECK_EVERY_MS)
    }

    override fun onDestroy() {
        alive = false
        // Drops the pending timer run; worker.shutdown then refuses new tasks, while a queued or
        // running one still finishes.
        main.removeCallbacksAndMessages(null)
        worker.shutdown()
        webView?.destroy()
        super.onDestroy()
    }

    private fun showPairing() {
        val screen = PairingScreen(this, BuildConfig.REGISTER_URL)
        // Set before the thread starts so the loop's identity check holds from its first pass; any
        // older loop now sees another screen and ends.
        pairing = screen
        webView?.destroy()
        webView = null
        root.removeAllViews()
        root.addView(screen.view)
        thread { pair(screen) }
    }

    /** Asks for a code and polls it until a phone pairs it; an expired code is replaced at once. */
    private fun pair(screen: PairingScreen) {
        var code: String? = null
        while (alive && pairing === screen) {
            val status = try {
                // A code is requested only when none is held: at start, after an error before one
                // arrived, or after Expired.
                val current = code ?: Api.requestCode().also {
                    code = it
                    runOnUiThread { screen.showCode(it) }
                }
                when (val answer = Api.poll(current)) {
                    is Api.Pairing.Paired -> {
                        prefs.token = answer.token
                        prefs.tvUrl = answer.tvUrl
                        prefs.masjidName = answer.masjidName
                        // The switch is skipped if the activity died or another screen took over
                        // while this poll was out.
                        runOnUiThread { if (alive && pairing === screen) showTv() }
                        return
                    }
                    Api.Pairing.Expired -> {
                        code = null
                        // Skips the sleep, so a fresh code is asked for and shown at once.
                        continue
                    }
                    Api.Pairing.Waiting -> R.string.pairing_waiting
                }
            } catch (e: IOException) {
                R.string.pairing_offline
            } catch (e: Exception) {
                R.string.pairing_server
            }
            runOnUiThread { screen.showStatus(getString(status)) }
            // Errors wait POLL_MS too, so an offline box retries every three seconds.
            Thread.sleep(POLL_MS)
        }
    }

    /** The page fills the screen; what the box has cached is served from the box. */
    private fun showTv() {
        // Clearing this ends a pairing loop that is still running.
        pairing = null
        val tvUrl = prefs.tvUrl.orEmpty()
        // The page's host goes to the cache with every request; a null answer lets the WebView
        // load that request from the network.
        val pageHost = Uri.parse(tvUrl).host
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                    cache.open(request.url, pageHost)
            }
            loadUrl(tvUrl)
        }
        webView = web
        root.removeAllViews()
        root.addView(web)
        // Syncs straight away instead of waiting for the first timer run.
        check()
    }

    /**
     * Off the main thread: fetches the manifest, syncs the assets and acts on a newer offer. [done]
     * then runs on the main thread.
     */
    private fun check(done: () -> Unit = {}) {
        worker.execute {
            val token = prefs.token
            // With no token the task only runs done, so a refresh still gets its callback.
            if (token != null) try {
                val manifest = Api.manifest(token)
                // The lambda reports whether the activity is still alive, which the sync reads as
                // it works.
                val result = cache.sync(manifest.assets.assets) { alive }
                prefs.assetsReady = result.ready
                prefs.assetsTotal = result.total
                // Stored before the decision so the menu's update entry can offer it later.
                prefs.update = manifest.update
                val offer = manifest.update
                if (offer != null) {
                    if (Updater.shouldInstallByItself(this, prefs, offer)) {
                        Updater.run(this, prefs, offer, interactive = false)
                    } else if (Updater.shouldPrompt(prefs, offer)) {
                        // Recorded before showing, so shouldPrompt can hold back repeats of this
                        // version on later checks.
                        prefs.updatePromptedCode = offer.versionCode
                        prefs.updatePromptedAt = System.currentTimeMillis()
                        runOnUiThread { showPrompt(offer) }
                    }
                }
            } catch (e: Exception) {
                // Any failure is only noted; done still runs below.
                prefs.note("Pemeriksaan ke server gagal (${e.javaClass.simpleName})")
            }
            runOnUiThread(done)
        }
    }

    private fun showPrompt(offer: UpdateOffer) {
        // lateinit lets the button callbacks refer to the prompt's view before the constructor
        // returns.
        lateinit var prompt: UpdatePrompt
        prompt = UpdatePrompt(
            this,
            getString(R.string.update_prompt_title),
            getString(R.string.update_prompt_body, offer.versionName),
            if (Updater.canInstallSilently()) null else getString(R.string.update_prompt_note_confirm),
            getString(R.string.update_prompt_yes),
            getString(R.string.update_prompt_later),
            onYes = {
                root.removeView(prompt.view)
                install(offer)
            },
            onLater = { root.removeView(prompt.view) },
        )
        root.addView(prompt.view)
        // Moves focus onto the prompt so the remote's keys reach its buttons.
        prompt.focus()
    }

    /** Without the install permission, opens the system's screen that grants it. */
    private fun install(offer: UpdateOffer) {
        if (!Updater.canInstall(this)) {
            say(R.string.update_needs_permission)
            // After granting, the user must pick update again; nothing resumes by itself.
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        say(R.string.update_downloading)
        // Queued on the worker, so it waits behind a running check and never downloads alongside
        // one.
        worker.execute {
            if (!Updater.run(this, prefs, offer, interactive = true)) runOnUiThread { say(R.string.update_failed) }
        }
    }

    private fun say(text: Int) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled, so each press acts once.
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                // Menu is consumed even while the menu is open, so it never opens twice.
                if (menu == null) openMenu()
                return true
            }
            // Back is taken only while the menu shows; otherwise it falls through to the default
            // handling.
            if (event.keyCode == KeyEvent.KEYCODE_BACK && menu != null) {
                closeMenu()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun openMenu() {
        val entries = mutableListOf<Pair<String, () -> Unit>>(getString(R.string.menu_refresh) to {
            closeMenu()
            say(R.string.refreshing)
            check { webView?.reload() }
        })
        val offer = prefs.update
        // Offered only when the stored offer is newer than the running build.
        if (offer != null && offer.versionCode > BuildConfig.VERSION_CODE) {
            entries += getString(R.string.menu_update) to {
                closeMenu()
                install(offer)
            }
        }
        entries += getString(R.string.menu_unpair) to {
            closeMenu()
            // With the token cleared, later checks do nothing until pairing completes again.
            prefs.clear()
            showPairing()
        }
        entries += getString(R.string.menu_close) to { closeMenu() }
        val side = SideMenu(this, getString(R.string.menu_title), getString(R.string.menu_hint),
            getString(R.string.menu_version, BuildConfig.VERSION_NAME), entries) { closeMenu() }
        menu = side
        root.addView(side.view)
        side.open()
    }

    private fun closeMenu() {
        val side = menu ?: return
        // Cleared before the close runs, so a key pressed during closing finds no menu and the
        // view is removed once.
        menu = null
        side.close { root.removeView(side.view) }
    }

    private companion object {
        const val POLL_MS = 3_000L
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, thirty minutes.
         */
        const val CHECK_EVERY_MS = 30L * 60 * 1000
    }
}

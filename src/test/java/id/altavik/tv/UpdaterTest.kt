/*
 * Exercises Updater.run against TestPortal: fetch the APK into the cache folder, verify its size
 * and hash, commit an install session, then handle the status the system sends back. The
 * Robolectric installer keeps committed sessions, so tests can count them and reply through their
 * IntentSenders.
 */
package id.altavik.tv

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @Before fun up() = TestPortal.start()
    @After fun down() = TestPortal.stop()

    private val context = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(context)
    private val installer = context.packageManager.packageInstaller
    /**
     * The download's file name; every run is expected to remove it afterwards.
     */
    private val apk = File(context.cacheDir, "update-8.apk")

    private fun offer(): UpdateOffer {
        TestPortal.put("8-1.0.7.apk", ByteArray(50_000) { it.toByte() })
        // Pairs a fresh box and takes the offer its manifest carries for the APK just put on the
        // portal.
        return Api.manifest(TestPortal.pair().token).update!!
    }
    /**
     * Notes are listed newest first; the text follows the two-space prefix.
     */
    private fun lastNote() = prefs.notes.first().substringAfter("  ")

    @Test fun runFetchesAndVerifiesTheApkThenCommitsASession() {
        assertTrue(Updater.run(context, prefs, offer(), interactive = true))
        assertEquals("Pembaruan 1.0.7 diserahkan ke sistem", lastNote())
        assertEquals(1, installer.mySessions.size)
        assertFalse(apk.exists())
    }

    @Test fun wrongHashOrLongerBodyIsRefusedNotedAndRemoved() {
        val offer = offer()
        // A wrong hash, and a declared size one byte below the 50,000-byte body, are both refused.
        for (bad in listOf(offer.copy(sha256 = "0".repeat(64)), offer.copy(size = offer.size - 1))) {
            // A placeholder note, so the check below cannot pass on the previous iteration's note.
            prefs.note("-")
            assertFalse(Updater.run(context, prefs, bad, interactive = true))
            assertEquals("Unduhan pembaruan gagal atau tidak cocok dengan checksum", lastNote())
            assertFalse(apk.exists())
        }
        assertTrue(installer.mySessions.isEmpty())
    }

    /** The system answers through the IntentSender that Updater committed, with a fill-in. */
    @Test fun installerReplyReachesTheReceiverThroughTheManifest() {
        val offer = offer()
        // Commits a session and pulls its status IntentSender out of the shadow session by
        // reflection. It sends a fill-in carrying the status, the session id and any extras, then
        // idles the looper so the receiver handles it.
        fun reply(interactive: Boolean, status: Int, extra: Intent.() -> Unit = {}): Int {
            Updater.run(context, prefs, offer, interactive)
            val id = installer.mySessions.single().sessionId
            val sender = ReflectionHelpers.getField<IntentSender>(Shadow.extract(installer.openSession(id)), "statusReceiver")
            val fillIn = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            sender.sendIntent(context, 0, fillIn.apply(extra), null, null)
            shadowOf(Looper.getMainLooper()).idle()
            return id
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")

        reply(false, PackageInstaller.STATUS_SUCCESS)
        assertEquals("Pembaruan terpasang", lastNote())

        // Interactive: the confirmation activity from EXTRA_INTENT is started.
        reply(true, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals("Sistem minta konfirmasi, dialog pemasangan ditampilkan", lastNote())
        assertEquals(confirm.action, shadowOf(context).nextStartedActivity.action)

        // Not interactive: nothing starts and the session is gone, so the install waits for the
        // menu.
        val pending = reply(false, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals("Sistem minta konfirmasi: pasang pembaruan dari menu", lastNote())
        assertNull(shadowOf(context).nextStartedActivity)
        assertNull(installer.getSessionInfo(pending))

        reply(false, PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("Pembaruan dibatalkan", lastNote())

        // The status message is appended after the code.
        reply(false, PackageInstaller.STATUS_FAILURE_INVALID) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "rusak") }
        assertEquals("Pembaruan ditolak sistem (kode ${PackageInstaller.STATUS_FAILURE_INVALID}: rusak)", lastNote())
    }
}

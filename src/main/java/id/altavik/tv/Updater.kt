/*
 * Downloads an offered update APK into the cache directory, checks its byte count and SHA-256
 * against the offer, then streams it into a PackageInstaller session and commits it. The outcome
 * arrives later as a broadcast to UpdateResultReceiver. shouldInstallByItself and shouldPrompt
 * decide whether to act by reading version codes and timestamps stored in Prefs. run writes the
 * attempt into Prefs before any network work, and it blocks on I/O, so callers must invoke it off
 * the main thread.
 */
package id.altavik.tv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Calendar

/**
 * Pembaruan aplikasi lewat APK: unduh, cocokkan ukuran dan SHA-256, lalu
 * serahkan ke PackageInstaller.
 */
object Updater {

    /**
     * These limit the connection setup and each individual read; neither caps the total download
     * time.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    /** Percobaan pemasangan untuk versi yang sama tak diulang sebelum sehari lewat. */
    private const val RETRY_AFTER_MS = 24L * 60 * 60 * 1000
    /** Tawaran untuk versi yang sama tak diulang sebelum 6 jam lewat. */
    private const val PROMPT_AGAIN_MS = 6L * 60 * 60 * 1000

    /**
     * Intent extra key that carries the interactive flag through to the result broadcast.
     */
    const val EXTRA_INTERACTIVE = "interactive"

    // Jam sunyi: 08.00–10.30.
    const val QUIET_FROM_HOUR = 8
    const val QUIET_FROM_MINUTE = 0
    const val QUIET_TO_HOUR = 10
    const val QUIET_TO_MINUTE = 30

    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Persetujuan berkelanjutan (pemasangan diam) hanya ada Android 12 ke atas. */
    fun canInstallSilently(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * Converts the time to minutes since midnight. For example, 09:15 gives 555, which lies in
     * [480, 630) and returns true, while 10:30 gives 630 and returns false because the end is
     * exclusive.
     */
    fun isQuietTime(now: Calendar = Calendar.getInstance()): Boolean {
        val m = now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]
        return m >= QUIET_FROM_HOUR * 60 + QUIET_FROM_MINUTE &&
            m < QUIET_TO_HOUR * 60 + QUIET_TO_MINUTE
    }

    /**
     * Boleh memasang pembaruan dengan diam-diam: versi lebih baru, Android 12+,
     * persetujuan instal sudah diberikan, jam sunyi, dan versi ini belum dicoba
     * dalam sehari terakhir.
     */
    fun shouldInstallByItself(
        context: Context,
        prefs: Prefs,
        offer: UpdateOffer,
        now: Long = System.currentTimeMillis(),
        calendar: Calendar = Calendar.getInstance(),
    ): Boolean {
        // The throttle applies only to the same version code. If version 12 was tried an hour ago,
        // an offer for 13 is not blocked.
        val triedRecently = prefs.updateTriedCode == offer.versionCode &&
            now - prefs.updateTriedAt < RETRY_AFTER_MS
        return offer.versionCode > BuildConfig.VERSION_CODE &&
            canInstallSilently() && canInstall(context) &&
            isQuietTime(calendar) && !triedRecently
    }

    /** Boleh menawarkan pembaruan ini ke pengguna? (sekali per 6 jam per versi) */
    fun shouldPrompt(prefs: Prefs, offer: UpdateOffer, now: Long = System.currentTimeMillis()): Boolean {
        // Like the install throttle, this is keyed to one version code, so a newer offer can be
        // prompted right away.
        val asked = prefs.updatePromptedCode == offer.versionCode &&
            now - prefs.updatePromptedAt < PROMPT_AGAIN_MS
        return offer.versionCode > BuildConfig.VERSION_CODE && !asked
    }

    /**
     * Unduh, verifikasi, serahkan ke PackageInstaller. `true` = sesi diserahkan ke
     * sistem. Jalankan di utas latar belakang.
     */
    fun run(context: Context, prefs: Prefs, offer: UpdateOffer, interactive: Boolean): Boolean {
        // The attempt is recorded before downloading, so a failed download or install still holds
        // off automatic retries for this version for a day.
        prefs.updateTriedCode = offer.versionCode
        prefs.updateTriedAt = System.currentTimeMillis()

        prefs.note("Mengunduh pembaruan ${offer.versionName}")
        // download has already deleted any partial file when it returns null.
        val apk = download(context, offer) ?: run {
            prefs.note("Unduhan pembaruan gagal atau tidak cocok dengan checksum")
            return false
        }
        return try {
            install(context, apk, interactive)
            prefs.note("Pembaruan ${offer.versionName} diserahkan ke sistem")
            true
        } catch (e: Exception) {
            prefs.note("Pemasangan pembaruan gagal (${e.javaClass.simpleName})")
            false
        } finally {
            // The APK is removed whether commit succeeded or threw, because install copies its
            // bytes into the session before committing.
            apk.delete()
        }
    }

    private fun download(context: Context, offer: UpdateOffer): File? {
        val file = File(context.cacheDir, "update-${offer.versionCode}.apk")
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(offer.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", Api.userAgent())
            }
            // Any status other than 200 returns null before the file is opened; the finally block
            // still disconnects.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null

            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // Lebih besar dari ukuran yang diumumkan: batalkan.
                        if (total > offer.size) {
                            file.delete()
                            return null
                        }
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                }
            }
            // Produces lowercase hex and compares it by exact string equality, so offer.sha256
            // matches only if it is in the same lowercase form.
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            // Both the exact length and the digest must match; a short download fails here.
            if (total != offer.size || hex != offer.sha256) {
                file.delete()
                return null
            }
            file
        } catch (e: Exception) {
            // Covers I/O failures, a bad URL and a failed cast alike; each yields null with no
            // leftover file.
            file.delete()
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun install(context: Context, apk: File, interactive: Boolean) {
        val installer = context.packageManager.packageInstaller
        // Buang sesi lama milik aplikasi ini.
        installer.mySessions.forEach { installer.abandonSession(it.sessionId) }

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setSize(apk.length())
                // Android 12+: minta pemasangan tanpa tindakan pengguna.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // This is a request to the system, which can still decide to ask the user.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("almasjid-tv.apk", 0, apk.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras on Android 12+.
            val result = PendingIntent.getBroadcast(
                context, sessionId,
                Intent(context, UpdateResultReceiver::class.java)
                    .setAction("id.altavik.tv.UPDATE_RESULT")
                    .putExtra(EXTRA_INTERACTIVE, interactive),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
            )
            // commit returns immediately; success or failure is reported only through the
            // broadcast.
            session.commit(result.intentSender)
        }
    }
}

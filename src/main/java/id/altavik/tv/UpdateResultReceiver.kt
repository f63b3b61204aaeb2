/*
 * Handles the result broadcast of a PackageInstaller session and records each outcome through
 * Prefs.note. For a pending confirmation, it either launches the system dialog or abandons the
 * session. The choice depends on the Updater.EXTRA_INTERACTIVE flag and on whether a confirmation
 * intent is present.
 */
package id.altavik.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Penerima hasil pemasangan sesi PackageInstaller.
 *  • STATUS_SUCCESS → catat bahwa pembaruan terpasang.
 *  • STATUS_PENDING_USER_ACTION → bila interaktif, buka dialog konfirmasi sistem;
 *    bila tidak, catat dan tinggalkan sesinya.
 *  • STATUS_FAILURE_ABORTED → catat pembatalan.
 *  • lainnya → catat alasan penolakan.
 */
class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = Prefs(context)
        // A missing status reads as STATUS_FAILURE and is reported through the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                prefs.note("Pembaruan terpasang")
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val grant = confirmation(intent)
                // The system dialog opens only when both conditions hold: the broadcast is marked
                // interactive and it carries a confirmation intent.
                if (intent.getBooleanExtra(Updater.EXTRA_INTERACTIVE, false) && grant != null) {
                    prefs.note("Sistem minta konfirmasi, dialog pemasangan ditampilkan")
                    // startActivity from a receiver's non-activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    grant.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(grant)
                } else {
                    prefs.note("Sistem minta konfirmasi: pasang pembaruan dari menu")
                    // Bebaskan sesi yang tertunda.
                    val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                    // The default of -1 skips abandoning when no session id was sent.
                    if (sessionId >= 0) {
                        // Any failure while abandoning the session is ignored, so the receiver
                        // returns normally.
                        try { context.packageManager.packageInstaller.abandonSession(sessionId) } catch (_: Exception) {}
                    }
                }
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                prefs.note("Pembaruan dibatalkan")
            }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // A missing status message is printed as "null".
                prefs.note("Pembaruan ditolak sistem (kode $status: $msg)")
            }
        }
    }

    /**
     * On API 33 and above, the typed getParcelableExtra overload is used; older versions use the
     * deprecated untyped one.
     */
    @Suppress("DEPRECATION")
    private fun confirmation(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        else
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
}

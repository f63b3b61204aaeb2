package id.altavik.tv

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Everything the box keeps on its own device.
 */
class Prefs(context: Context) {

    /**
     * The application context is used, so a long-held Prefs never keeps the passed context alive.
     */
    private val store = context.applicationContext
        .getSharedPreferences("almasjid_tv", Context.MODE_PRIVATE)

    /**
     * apply() writes to disk in the background, but reads see the new value at once. Setting null
     * removes the key.
     */
    var token: String?
        get() = store.getString("token", null)
        set(value) = store.edit().putString("token", value).apply()

    var tvUrl: String?
        get() = store.getString("tv_url", null)
        set(value) = store.edit().putString("tv_url", value).apply()

    var masjidName: String?
        get() = store.getString("masjid_name", null)
        set(value) = store.edit().putString("masjid_name", value).apply()

    /** How many assets are ready, out of [assetsTotal]. */
    var assetsReady: Int
        get() = store.getInt("assets_ready", 0)
        set(value) = store.edit().putInt("assets_ready", value).apply()
    var assetsTotal: Int
        get() = store.getInt("assets_total", 0)
        set(value) = store.edit().putInt("assets_total", value).apply()

    /** The asset count last reported. */
    var assetsReported: String?
        get() = store.getString("assets_reported", null)
        set(value) = store.edit().putString("assets_reported", value).apply()

    /** That the user has been ASKED (not that they agreed). */
    var overlayAsked: Boolean
        get() = store.getBoolean("overlay_asked", false)
        set(value) = store.edit().putBoolean("overlay_asked", value).apply()
    var installAsked: Boolean
        get() = store.getBoolean("install_asked", false)
        set(value) = store.edit().putBoolean("install_asked", value).apply()

    /**
     * An update offer, remembered so it survives a restart. Unreadable stored data reads as none.
     */
    var update: UpdateOffer?
        get() = store.getString("update", null)?.let {
            // Any parse failure, from JSON or from UpdateOffer, reads as no offer instead of
            // throwing.
            try {
                UpdateOffer.fromJson(JSONObject(it))
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            // Setting null deletes the stored offer.
            store.edit().apply { if (value == null) remove("update") else putString("update", value.toJson()) }.apply()
        }

    /** What the box last tried to install, and when. */
    var updateTriedCode: Int
        get() = store.getInt("update_tried_code", 0)
        set(value) = store.edit().putInt("update_tried_code", value).apply()
    /**
     * A value of 0 means nothing has been tried yet.
     */
    var updateTriedAt: Long
        get() = store.getLong("update_tried_at", 0)
        set(value) = store.edit().putLong("update_tried_at", value).apply()

    /** The update code the user was last asked about. */
    var updatePromptedCode: Int
        get() = store.getInt("update_prompted_code", 0)
        set(value) = store.edit().putInt("update_prompted_code", value).apply()

    /** When the user was last prompted about permissions. */
    var permPromptedAt: Long
        get() = store.getLong("perm_prompted_at", 0)
        set(value) = store.edit().putLong("perm_prompted_at", value).apply()

    /** When the user was last asked about an update. */
    var updatePromptedAt: Long
        get() = store.getLong("update_prompted_at", 0)
        set(value) = store.edit().putLong("update_prompted_at", value).apply()

    /** Recent diagnostic lines, newest first. */
    val notes: List<String>
        get() = (store.getString("notes", "") ?: "").split('\n').filter { it.isNotBlank() }

    /**
     * Prepends a timestamped line and keeps the newest NOTE_LIMIT (8). Text containing a newline
     * is read back as several notes.
     */
    fun note(text: String) {
        // The timestamp uses Indonesian month names.
        val line = SimpleDateFormat("d MMM HH:mm:ss", Locale("id", "ID")).format(Date()) + "  " + text
        val kept = (listOf(line) + notes).take(NOTE_LIMIT)
        // commit() writes synchronously, unlike the setters, so the note is on disk when this
        // returns.
        store.edit().putString("notes", kept.joinToString("\n")).commit()
    }

    /**
     * Drops only the pairing keys. Asset counts, notes, update state and prompt flags are kept.
     */
    fun clear() {
        store.edit().remove("token").remove("tv_url").remove("masjid_name").apply()
    }

    private companion object {
        const val NOTE_LIMIT = 8
    }
}

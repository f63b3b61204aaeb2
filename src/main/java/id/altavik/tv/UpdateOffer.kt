/*
 * Holds an update offer read from JSON and can write it back with the same keys. fromJson builds
 * an offer only when every field passes its check, and otherwise returns null.
 */
package id.altavik.tv

import org.json.JSONObject

/** Tawaran pembaruan. */
data class UpdateOffer(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
) {
    fun toJson(): String {
        return JSONObject()
            .put("version_code", versionCode)
            .put("version_name", versionName)
            .put("url", url)
            .put("sha256", sha256)
            .put("size", size)
            .toString()
    }

    companion object {
        // Hanya URL dengan awalan ini yang dipercaya; selain itu tawaran ditolak.
        private const val UPDATE_PREFIX = "https://updates.example/"
        /**
         * 60 shl 20 = 62,914,560 bytes, which is 60 MiB.
         */
        private const val MAX_BYTES = 60L shl 20
        private val HEX_64 = Regex("[0-9a-fA-F]{64}")

        /**
         * A null object returns null. A missing key falls back to a default that fails its check,
         * for example size 0 or an empty URL. A 63-character hash is also rejected.
         */
        fun fromJson(json: JSONObject?): UpdateOffer? {
            if (json == null) return null
            val versionCode = json.optInt("version_code", 0)
            val versionName = json.optString("version_name", "")
            val url = json.optString("url", "")
            val sha = json.optString("sha256", "")
            val size = json.optLong("size", 0L)
            val ok = versionCode > 0 &&
                versionName.isNotBlank() &&
                url.startsWith(UPDATE_PREFIX) &&
                HEX_64.matches(sha) &&
                size in 1..MAX_BYTES
            if (!ok) return null
            // Lowercasing the hash gives stored offers a single form for later comparison.
            return UpdateOffer(versionCode, versionName, url, sha.lowercase(), size)
        }
    }
}

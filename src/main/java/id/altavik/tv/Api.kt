package id.altavik.tv

import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The portal's calls. Each one blocks, so run them off the main thread. An unreachable portal
 * throws IOException; one that answers with an error status throws [ServerError].
 */
object Api {

    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    class ServerError(status: Int) : Exception("HTTP $status")

    sealed class Pairing {
        object Waiting : Pairing()
        /** The code is unknown or past its time: ask for a new one. */
        object Expired : Pairing()
        data class Paired(val token: String, val tvUrl: String, val masjidName: String) : Pairing()
    }

    /** [update] is null when the portal offers none, or an offer that fails UpdateOffer's checks. */
    data class Manifest(val assets: AssetList, val update: UpdateOffer?)

    fun userAgent(): String = "almasjid-tv/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE})"

    fun requestCode(): String = call("POST", "/api/pair").getString("code")

    fun poll(code: String): Pairing {
        val json = call("GET", "/api/pair/$code")
        return when (json.getString("status")) {
            "paired" -> Pairing.Paired(json.getString("token"), json.getString("tv_url"), json.getString("masjid_name"))
            "waiting" -> Pairing.Waiting
            else -> Pairing.Expired
        }
    }

    fun manifest(token: String): Manifest {
        val json = call("GET", "/api/manifest", token)
        val list = json.getJSONArray("assets")
        val assets = (0 until list.length()).map { i ->
            val a = list.getJSONObject(i)
            RemoteAsset(a.getString("path"), a.getLong("size"), a.getString("type"))
        }
        return Manifest(AssetList(json.optString("version"), assets), UpdateOffer.fromJson(json.optJSONObject("update")))
    }

    private fun call(method: String, path: String, token: String? = null): JSONObject {
        val conn = URL(BuildConfig.BASE_URL + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", userAgent())
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw ServerError(conn.responseCode)
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }
}

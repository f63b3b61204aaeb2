package id.altavik.tv

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Local store for the assets on the manifest.
 *
 *   KEEP      every asset on the manifest is kept under a stable name.
 *   DELETE    an asset that fails to download never enters the index, and an asset
 *             that leaves the manifest is removed, so there is nothing to serve.
 *   LOOP      each asset is tried at most 3 times per pass, and after two broken
 *             downloads in a row the rest of the pass is skipped.
 *   SERVE     only assets that are complete on disk are interceptable, so a page is
 *             never handed a corrupt or empty file.
 */
class AssetCache(context: Context) {

    /**
     * failed holds refused, broken and skipped paths. If keepGoing stops the pass, the untried
     * assets are in neither ready nor failed.
     */
    data class Result(val total: Int, val ready: Int, val failed: List<String>)

    private val dir = File(context.applicationContext.filesDir, "tv-assets").apply { mkdirs() }
    private val indexFile = File(dir, "index.json")
    private val lock = Any()

    private data class Entry(val name: String, val size: Long, val type: String)

    private val entries = HashMap<String, Entry>()

    private val baseHost = Uri.parse("https://app.example").host

    init {
        load()
    }

    /**
     * Only requests for the API host or the page's own host are answered here.
     * Anything that matches no entry is passed straight to the network.
     */
    fun open(url: Uri, pageHost: String?): WebResourceResponse? {
        val host = url.host ?: return null
        if (host != baseHost && host != pageHost) return null

        // Entries are keyed by asset.path, so a request matches only when that path is stored in
        // the same encoded form.
        val path = url.encodedPath ?: return null
        val entry = synchronized(lock) { entries[path] } ?: return null
        // Refuse anything that is not exactly the bytes that were verified. Returning
        // null lets the request go to the network instead of serving a broken file.
        val file = File(dir, entry.name)
        if (file.length() != entry.size) return null

        // Opening can still throw if prune deleted the file after the length check.
        return try {
            WebResourceResponse(
                entry.type,
                null,
                200,
                "OK",
                mapOf("Access-Control-Allow-Origin" to "*"),
                FileInputStream(file),
            )
        } catch (e: IOException) {
            null
        }
    }

    fun readyCount(assets: List<RemoteAsset>): Int = assets.count { isComplete(it) }

    /**
     * Forgets what left the manifest, then downloads whatever is still missing.
     */
    fun sync(assets: List<RemoteAsset>, keepGoing: () -> Boolean): Result {
        // Pruning first frees stray files before download checks free space.
        prune(assets)

        val failed = ArrayList<String>()
        // Broken downloads in a row; a successful one resets the count.
        var brokenDownloads = 0
        for (asset in assets) {
            if (!keepGoing()) break
            if (isComplete(asset)) continue
            // After two BROKEN outcomes, every later incomplete asset is marked failed without a
            // request. REFUSED neither counts nor resets.
            if (brokenDownloads >= 2) {
                failed.add(asset.path)
                continue
            }
            when (download(asset, keepGoing)) {
                Outcome.DONE -> brokenDownloads = 0
                Outcome.REFUSED -> failed.add(asset.path)
                Outcome.BROKEN -> {
                    brokenDownloads++
                    failed.add(asset.path)
                }
            }
        }

        // Ready counts every complete asset, including those complete before this pass.
        return Result(assets.size, assets.count { isComplete(it) }, failed)
    }

    private fun isComplete(asset: RemoteAsset): Boolean {
        val entry = synchronized(lock) { entries[asset.path] } ?: return false
        // If the manifest size changes, the old file no longer counts and is downloaded again.
        return entry.size == asset.size && File(dir, entry.name).length() == asset.size
    }

    private enum class Outcome { DONE, REFUSED, BROKEN }

    private fun download(asset: RemoteAsset, keepGoing: () -> Boolean): Outcome {
        // A 50 MiB asset needs 250 MiB usable. Bytes already in the part file are not subtracted.
        if (dir.usableSpace < asset.size + MIN_FREE_BYTES) return Outcome.REFUSED

        // Prune derives the same name to recognise part files, so both must use this hash.
        val name = hash(asset.path)
        val part = File(dir, "$name.part")
        val target = File(dir, name)

        repeat(ATTEMPTS) {
            // Returning BROKEN here is harmless: sync's own keepGoing check ends the pass.
            if (!keepGoing()) return Outcome.BROKEN

            var from = if (part.exists()) part.length() else 0L
            // A part larger than the asset cannot be resumed, start it again.
            if (from > asset.size) {
                part.delete()
                from = 0L
            }

            var conn: HttpURLConnection? = null
            try {
                // A part already at full size skips the request and goes straight to the rename.
                if (from < asset.size) {
                    conn = URL("https://app.example${asset.path}").openConnection() as HttpURLConnection
                    conn.connectTimeout = CONNECT_TIMEOUT_MS
                    conn.readTimeout = READ_TIMEOUT_MS
                    conn.setRequestProperty("User-Agent", Api.userAgent())
                    if (from > 0) conn.setRequestProperty("Range", "bytes=$from-")

                    when (conn.responseCode) {
                        // A 200 carries the whole body, so the part is overwritten even if a range
                        // was asked for.
                        200 -> copy(conn, part, append = false, keepGoing)
                        206 -> copy(conn, part, append = true, keepGoing)
                        // The server rejected the range. Start again from nothing.
                        416 -> part.delete()
                        else -> return Outcome.REFUSED
                    }
                }

                // A copy cut short by keepGoing leaves a short part, which resumes on the next
                // attempt.
                if (part.length() != asset.size) {
                    // Too large cannot be repaired by resuming, discard the part.
                    if (part.length() > asset.size) part.delete()
                    return@repeat
                }

                // On failure the full part stays, so the next attempt only retries the rename.
                if (!part.renameTo(target)) return@repeat

                // The entry is recorded only after the rename, so the index never names a file
                // that is not in place.
                synchronized(lock) {
                    entries[asset.path] = Entry(name, asset.size, asset.type)
                    save()
                }
                return Outcome.DONE
            } catch (e: IOException) {
                // The part file is kept, the next attempt resumes where this stopped.
            } finally {
                conn?.disconnect()
            }
        }
        return Outcome.BROKEN
    }

    @Throws(IOException::class)
    private fun copy(conn: HttpURLConnection, part: File, append: Boolean, keepGoing: () -> Boolean) {
        FileOutputStream(part, append).use { output ->
            conn.inputStream.use { input ->
                val buffer = ByteArray(BUFFER_BYTES)
                while (keepGoing()) {
                    val read = input.read(buffer)
                    if (read < 0) return
                    output.write(buffer, 0, read)
                }
            }
        }
    }

    /** Removes assets that left the manifest and any stray files in the folder. */
    private fun prune(assets: List<RemoteAsset>) {
        val keep = assets.map { it.path }.toSet()

        synchronized(lock) {
            // Keys are collected first because the map cannot be changed while iterating its keys.
            val removed = entries.keys.filter { it !in keep }
            for (path in removed) {
                val entry = entries.remove(path) ?: continue
                File(dir, entry.name).delete()
            }

            val wanted = HashSet<String>()
            wanted.add(indexFile.name)
            for (entry in entries.values) wanted.add(entry.name)
            // Part files of every manifest path survive, so downloads resume across passes. A
            // finished file without an entry is deleted.
            for (path in keep) wanted.add(hash(path) + ".part")

            // If the folder cannot be listed, nothing is removed.
            dir.listFiles()?.filter { it.name !in wanted }?.forEach { it.delete() }

            if (removed.isNotEmpty()) save()
        }
    }

    private fun load() {
        synchronized(lock) {
            try {
                val json = JSONObject(indexFile.readText())
                for (path in json.keys()) {
                    val e = json.getJSONObject(path)
                    entries[path] = Entry(
                        e.getString("name"),
                        e.getLong("size"),
                        e.getString("type"),
                    )
                }
            } catch (e: Exception) {
                // A missing or corrupt index is not fatal. The entries are empty and
                // the next sync downloads them again.
                entries.clear()
            }
        }
    }

    /**
     * Both callers hold the lock while this reads entries.
     */
    private fun save() {
        val json = JSONObject()
        for ((path, e) in entries) {
            json.put(path, JSONObject().put("name", e.name).put("size", e.size).put("type", e.type))
        }
        // Writing a temp file and renaming keeps a half-written index off disk.
        val tmp = File(dir, indexFile.name + ".tmp")
        try {
            tmp.writeText(json.toString())
            tmp.renameTo(indexFile)
        } catch (e: IOException) {
            // Losing the index costs a re-download, never correctness.
            tmp.delete()
        }
    }

    private fun hash(path: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(path.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /**
         * 209,715,200 bytes.
         */
        const val MIN_FREE_BYTES = 200L * 1024 * 1024
        const val ATTEMPTS = 3
        const val CONNECT_TIMEOUT_MS = 20_000
        const val READ_TIMEOUT_MS = 60_000
        const val BUFFER_BYTES = 32 * 1024
    }
}

/*
 * Checks AssetCache against TestPortal, which each test starts on a fresh folder: which hosts it
 * serves synced files for, resuming partial downloads, counting failures and pruning. Files arrive
 * through cache.sync and are read back through cache.open, the same call the WebView client makes.
 */
package id.altavik.tv

import android.net.Uri
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AssetCacheTest {
    @Before fun up() = TestPortal.start()
    @After fun down() = TestPortal.stop()

    private val context = RuntimeEnvironment.getApplication()
    private val cache = AssetCache(context)
    /**
     * Values cycle through 0 to 250, so a byte out of place after a resume shows; index 1000 holds
     * 1000 % 251 = 247.
     */
    private val a = ByteArray(70_000) { (it % 251).toByte() }

    private fun manifest() = Api.manifest(TestPortal.pair().token).assets.assets
    private fun served(url: String, pageHost: String? = null) = cache.open(Uri.parse(url), pageHost)?.data?.readBytes()
    /**
     * Rebuilds the partial file's name the way the test expects the cache to form it: the SHA-1
     * hex of the asset path plus .part, in tv-assets.
     */
    private fun part(path: String): File {
        val name = MessageDigest.getInstance("SHA-1").digest(path.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(File(context.filesDir, "tv-assets"), "$name.part")
    }

    @Test fun syncServesTheFolderForTheApiAndPageHostsOnly() {
        TestPortal.put("media/a.bin", a)
        assertEquals(AssetCache.Result(1, 1, emptyList()), cache.sync(manifest()) { true })
        assertArrayEquals(a, served("https://app.example/media/a.bin"))
        assertArrayEquals(a, served("https://app.tvportal.example/media/a.bin", "app.tvportal.example"))
        // A host other than the page host gets nothing, even for a synced path.
        assertNull(served("https://other.example/media/a.bin", "app.tvportal.example"))
        assertNull(served("https://app.example/media/b.bin"))
        // The index outlives the cache object, as it does a restart.
        assertArrayEquals(a, AssetCache(context).open(Uri.parse("https://app.example/media/a.bin"), null)?.data?.readBytes())
    }

    @Test fun cutDownloadResumesWithRangeAnd416StartsAgain() {
        TestPortal.put("media/a.bin", a)
        // The part's own bytes stay: only the rest is fetched.
        part("/media/a.bin").writeBytes(ByteArray(1000))
        // With 1000 zero bytes already on disk, the served file is those zeros followed by bytes
        // 1000 to 69,999 from the portal.
        cache.sync(listOf(RemoteAsset("/media/a.bin", a.size.toLong(), "x"))) { true }
        assertArrayEquals(ByteArray(1000) + a.copyOfRange(1000, a.size), served("https://app.example/media/a.bin"))

        // The portal's file is shorter than the part: 416, the part goes, and the next attempt
        // (by then against the new file) starts from nothing.
        TestPortal.put("media/b.bin", ByteArray(500))
        val part = part("/media/b.bin").apply { writeBytes(ByteArray(800)) }
        // The keep-going lambda doubles as a hook: once the 416 has deleted the part, the portal's
        // file grows to the full 70,000 bytes, and ready = 1 shows the retry happened within this
        // same sync.
        val result = cache.sync(listOf(RemoteAsset("/media/b.bin", a.size.toLong(), "x"))) {
            if (!part.exists()) TestPortal.put("media/b.bin", a)
            true
        }
        assertEquals(1, result.ready)
        assertArrayEquals(a, served("https://app.example/media/b.bin"))
    }

    @Test fun refusedFilesDoNotCountAndTwoBrokenInARowSkipTheRest() {
        // These paths have no file on the portal; three in a row still do not stop the sync.
        val missing = (1..3).map { RemoteAsset("/media/missing$it.bin", 10, "x") }
        // The portal sends fewer bytes than these announce.
        val broken = (1..4).map { RemoteAsset("/media/short$it.bin", 20, "x").also { b -> TestPortal.put(b.path, ByteArray(10)) } }
        val good = (1..3).map { RemoteAsset("/media/good$it.bin", 10, "x").also { g -> TestPortal.put(g.path, ByteArray(10)) } }
        // A download that works ends a run of broken ones.
        val result = cache.sync(missing + broken[0] + good[0] + broken[1] + good[1] + broken[2] + broken[3] + good[2]) { true }
        // Short, good, short, good, then two shorts in a row stop the sync before good3, which
        // lands in failed and is not served; ready counts good1 and good2.
        assertEquals(2, result.ready)
        assertEquals((missing + broken + good[2]).map { it.path }, result.failed)
        assertNull(served("https://app.example/media/good3.bin"))
    }

    @Test fun leftAssetIsPrunedAndChangedSizeFetchedAgain() {
        TestPortal.put("media/a.bin", a)
        TestPortal.put("media/b.bin", ByteArray(10))
        cache.sync(manifest()) { true }
        File(TestPortal.folder, "media/b.bin").delete()
        TestPortal.put("media/a.bin", a.copyOf(100))
        assertEquals(AssetCache.Result(1, 1, emptyList()), cache.sync(manifest()) { true })
        assertNull(served("https://app.example/media/b.bin"))
        assertArrayEquals(a.copyOf(100), served("https://app.example/media/a.bin"))
        // No partial file is left once the sync ends.
        assertFalse(File(context.filesDir, "tv-assets").list()!!.any { it.endsWith(".part") })
    }
}

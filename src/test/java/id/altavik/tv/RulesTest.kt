/*
 * Checks UpdateOffer parsing, Updater's timing rules and Prefs storage. Fixed times and clock
 * readings are passed in, so no real clock or portal is involved.
 */
package id.altavik.tv

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The rules that pairing, checks and updates rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(context)
    /**
     * Code 8, a 64-digit hex hash and a 10-byte size make an offer that passes every check.
     */
    private val offer = UpdateOffer(8, "1.0.7", "https://updates.example/8.apk", "ab".repeat(32), 10)
    private val now = 1_800_000_000_000L
    /**
     * 3,600,000 ms.
     */
    private val hour = 60L * 60 * 1000

    /**
     * Today at the given hour and minute; the seconds keep their current value.
     */
    private fun at(hourOfDay: Int, minute: Int) =
        Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hourOfDay); set(Calendar.MINUTE, minute) }

    @Test fun offerNeedsEveryFieldValid() {
        // An upper-case hash still yields an offer equal to the lower-case one.
        val json = JSONObject(offer.toJson()).put("sha256", "AB".repeat(32))
        assertEquals(offer, UpdateOffer.fromJson(json))
        // 60 shl 20 = 62,914,560 bytes is accepted; one byte more fails below.
        assertNotNull(UpdateOffer.fromJson(JSONObject(offer.toJson()).put("size", 60L shl 20)))
        // Each pair breaks one field: code 0, a blank name, another host, plain http, a non-hex
        // hash, size 0, size over the limit.
        for ((key, value) in listOf(
            "version_code" to 0, "version_name" to " ", "url" to "https://updates.example.net/8.apk",
            "url" to "http://updates.example/8.apk", "sha256" to "ab".repeat(31) + "zz", "size" to 0, "size" to (60L shl 20) + 1,
        )) {
            assertNull("$key $value", UpdateOffer.fromJson(JSONObject(offer.toJson()).put(key, value)))
        }
        assertNull(UpdateOffer.fromJson(JSONObject(offer.toJson()).apply { remove("url") }))
        assertNull(UpdateOffer.fromJson(null))
    }

    @Test fun quietHoursRunFromEightToHalfPastTen() {
        // The window runs from 8:00 inclusive to 10:30 exclusive.
        assertFalse(Updater.isQuietTime(at(7, 59)))
        assertTrue(Updater.isQuietTime(at(8, 0)))
        assertTrue(Updater.isQuietTime(at(10, 29)))
        assertFalse(Updater.isQuietTime(at(10, 30)))
    }

    @Test fun installsByItselfOnlyWhenAllowedQuietNewerAndNotTriedToday() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(Updater.shouldInstallByItself(context, prefs, offer, now, at(9, 0)))
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(Updater.shouldInstallByItself(context, prefs, offer, now, at(9, 0)))
        assertFalse(Updater.shouldInstallByItself(context, prefs, offer, now, at(11, 0)))
        // Version code 7 counts as not newer than this build.
        assertFalse(Updater.shouldInstallByItself(context, prefs, offer.copy(versionCode = 7), now, at(9, 0)))

        prefs.updateTriedCode = 8
        prefs.updateTriedAt = now
        // A try of the same code blocks another for 24 h = 86,400,000 ms; one millisecond short is
        // still blocked.
        assertFalse(Updater.shouldInstallByItself(context, prefs, offer, now + 24 * hour - 1, at(9, 0)))
        assertTrue(Updater.shouldInstallByItself(context, prefs, offer, now + 24 * hour, at(9, 0)))
        // A newer code ignores the last try.
        assertTrue(Updater.shouldInstallByItself(context, prefs, offer.copy(versionCode = 9), now, at(9, 0)))
    }

    @Test fun promptsOncePerSixHoursPerVersion() {
        assertTrue(Updater.shouldPrompt(prefs, offer, now))
        assertFalse(Updater.shouldPrompt(prefs, offer.copy(versionCode = 7), now))
        prefs.updatePromptedCode = 8
        prefs.updatePromptedAt = now
        // Six hours is 21,600,000 ms.
        assertFalse(Updater.shouldPrompt(prefs, offer, now + 6 * hour - 1))
        assertTrue(Updater.shouldPrompt(prefs, offer, now + 6 * hour))
        assertTrue(Updater.shouldPrompt(prefs, offer.copy(versionCode = 9), now))
    }

    @Test fun prefsKeepTheEightNewestNotesAndReadABadOfferAsNone() {
        (1..10).forEach { prefs.note("n$it") }
        // Ten notes leave n10 down to n3, newest first; each note carries a prefix ending in two
        // spaces.
        assertEquals((10 downTo 3).map { "n$it" }, prefs.notes.map { it.substringAfter("  ") })

        prefs.update = offer
        assertEquals(offer, prefs.update)
        val store = context.getSharedPreferences("almasjid_tv", 0)
        // A stored value that fails to parse, or fails the offer's checks, reads as no offer.
        store.edit().putString("update", "{not json").commit()
        assertNull(prefs.update)
        store.edit().putString("update", JSONObject(offer.toJson()).put("size", 0).toString()).commit()
        assertNull(prefs.update)
        prefs.update = null
        // Setting null removes the key rather than storing an empty value.
        assertFalse(store.contains("update"))
    }
}

/*
 * Tests RepositoryImpl on the shared preferences welredor-org. Before each construction, the
 * preferences are seeded with a chosen version and raw values, so the constructor's migration can
 * be observed. all reads the known string keys back, drops absent ones and adds version(). The
 * expectations show that every starting version ends at 54, and what each one keeps.
 */
package com.welredor.android.common

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryImplTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun repository(version: Int?, vararg values: Pair<String, String>): RepositoryImpl {
        // clear wipes earlier seeding, and commit writes synchronously before RepositoryImpl reads
        // the preferences.
        val editor = context.getSharedPreferences("welredor-org", Context.MODE_PRIVATE).edit().clear()
        // null leaves the version key absent.
        version?.let { editor.putInt("version", it) }
        values.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
        return RepositoryImpl("org", context, Moshi.Builder().build())
    }

    /**
     * lastActivityTimestamp and userIdToMetricChance are not listed, so they never appear in the
     * compared maps.
     */
    private fun RepositoryImpl.all() = listOf("userId", "sessionId", "configuration", "deviceId", "eventSyncScript")
        .associateWith { get(it) }.filterValues { it != null } + ("version" to "${version()}")

    @Test
    fun storesReadsAndClears() {
        val repository = repository(null)
        repository.store("sessionId", "s1")
        assertEquals("s1", repository.get("sessionId"))
        repository.clear()
        assertEquals(null, repository.get("sessionId"))
    }

    @Test
    fun migratesEachOlderOrNewerVersion() {
        val old = arrayOf("userId" to "u", "configuration" to "c", "sessionId" to "s")
        // With no version only userId survives. Version 24 also keeps sessionId, and version 30
        // keeps all three. A version above 54, such as 60, is treated like none.
        assertEquals(mapOf("userId" to "u", "version" to "54"), repository(null, *old).all())
        assertEquals(mapOf("userId" to "u", "sessionId" to "s", "version" to "54"), repository(24, *old).all())
        assertEquals(mapOf("userId" to "u", "configuration" to "c", "sessionId" to "s", "version" to "54"), repository(30, *old).all())
        assertEquals(mapOf("userId" to "u", "version" to "54"), repository(60, *old).all())

        // At version 27, quoted values lose their quotes, a lone quote stays as stored, and
        // eventSyncScript is removed.
        val quoted = arrayOf("userId" to "\"u\"", "sessionId" to "\"s\"", "deviceId" to "\"", "eventSyncScript" to "x")
        // A readable userIdToMetricChance replaces userId with its first value, paired.
        assertEquals(
            mapOf("userId" to "paired", "sessionId" to "s", "deviceId" to "\"", "version" to "54"),
            repository(27, *quoted, "userIdToMetricChance" to """{"first":"paired","second":0.5}""").all()
        )
        // An unreadable pair is read as absent: the plain user id is unquoted instead.
        assertEquals("u", repository(27, *quoted, "userIdToMetricChance" to "{\"first\":").get("userId"))
    }
}

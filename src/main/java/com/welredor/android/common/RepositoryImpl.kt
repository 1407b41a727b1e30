/*
 * Wraps a per-organisation SharedPreferences file as a string key-value Repository and upgrades
 * the stored data to the current schema version when constructed. The init block runs migrate
 * before any caller can use the instance. migrate chooses one step from the stored version, and
 * each step ends by writing VERSION_NUMBER, so the step does not repeat on the next construction.
 * All writes go through apply, so they are queued rather than written synchronously.
 */
package com.welredor.android.common

import android.content.Context
import android.content.SharedPreferences
import arrow.core.None
import arrow.core.Some
import arrow.core.toOption
import com.welredor.android.errorreporting.ErrorReporter
import com.squareup.moshi.Moshi

class RepositoryImpl(organisationId: String, context: Context, moshi: Moshi) : Repository {

    /**
     * Opened lazily, so the file is first touched by migrate during init.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences("welredor-$organisationId", Context.MODE_PRIVATE)
    }

    init {
        migrate(moshi)
    }

    /**
     * Passing a null value makes putString behave like remove for that key.
     */
    override fun store(key: String, value: String?) = sharedPreferences.edit().putString(key, value).apply()

    override fun get(key: String): String? = sharedPreferences.getString(key, null)

    override fun clear() = sharedPreferences.edit().clear().apply()

    /**
     * An absent version reads as NO_VERSION (0), the case of new or unrecognised storage.
     */
    override fun version(): Int = sharedPreferences.getInt(RepositoryKey.Version.key, NO_VERSION)

    private fun migrate(moshi: Moshi) {
        val version = version()
        if (version < VERSION_NUMBER) {
            // Branch order matters because 0 also lies in Int.MIN_VALUE..24 and the first matching
            // branch wins. Version 0 resets the storage. Version 20 or 24 drops only the
            // configuration. Version 27 runs fix152Issue. Versions 25, 26 and 28 to 53 only have
            // the version stamped.
            when (version) {
                NO_VERSION -> resetWithOnlyUserId()
                in Int.MIN_VALUE..VERSION_23_TO_24 -> removeConfig()
                VERSION_27 -> fix152Issue(moshi)
                else -> sharedPreferences.edit().updateVersionToCurrent().apply()
            }
        } else if (version > VERSION_NUMBER) {
            // downgrade
            resetWithOnlyUserId()
        }
    }

    private fun SharedPreferences.Editor.updateVersionToCurrent() =
        putInt(RepositoryKey.Version.key, VERSION_NUMBER)

    private fun resetWithOnlyUserId() {
        // The user id is read before clear so that it survives the reset; if it was missing, the
        // null is written back, which leaves the key absent.
        val userId = get(RepositoryKey.UserId.key)
        clear()
        sharedPreferences.edit().putString(RepositoryKey.UserId.key, userId).updateVersionToCurrent().apply()
    }

    private fun removeConfig() =
        sharedPreferences.edit().remove(RepositoryKey.Configuration.key).updateVersionToCurrent().apply()

    private fun fix152Issue(moshi: Moshi) {
        // All changes go through one editor and are applied together, so reads of
        // sharedPreferences during this method still see the old values.
        val editor = sharedPreferences.edit()
        // strip quotes from values
        listOf(
            RepositoryKey.SessionId,
            RepositoryKey.LastActivityTimestamp,
            RepositoryKey.Configuration,
            RepositoryKey.DeviceId
        ).forEach {
            editor.stripQuotesFromEntry(it.key)
        }

        editor.remove(RepositoryKey.EventSyncScript.key)

        val errorReporter = object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) {}
        }
        // Reads the UserIdToMetricChance entry through an adapter over this repository and keeps
        // the first element of the pair. Any errors go to the no-op reporter above.
        val userId = RepositoryKey.UserIdToMetricChance
            .repository(RepositoryAdapterFactory(this, moshi, errorReporter))
            .get()
            .toOption()
            .map { it.first }
        // A found value replaces UserId. Otherwise the existing raw UserId only has its quotes
        // stripped.
        when (userId) {
            None -> editor.stripQuotesFromEntry(RepositoryKey.UserId.key) // migrate userid
            is Some -> editor.putString(RepositoryKey.UserId.key, userId.value) // migrate userid
        }

        editor.updateVersionToCurrent().apply()
    }

    private fun stripQuotes(str: String?): String? {
        // Only one surrounding pair of double quotes is removed: "\"abc\"" becomes "abc", "\"\""
        // becomes "", and a lone "\"" is returned unchanged because its length is 1.
        return if (str != null && str.length > 1 && str.startsWith('"') && str.endsWith('"')) {
            str.drop(1).dropLast(1)
        } else {
            str
        }
    }

    private fun SharedPreferences.Editor.stripQuotesFromEntry(key: String) {
        // Reads the committed value, not a change pending in this editor.
        putString(key, stripQuotes(sharedPreferences.getString(key, null)))
    }

    companion object {
        private const val NO_VERSION = 0
        private const val VERSION_23_TO_24 = 24
        private const val VERSION_27 = 27
        private const val VERSION_NUMBER = 54
    }
}

package com.welredor.android.common

import com.squareup.moshi.Moshi
import com.welredor.android.errorreporting.ErrorReporter

/**
 * Reads a key's JSON through Moshi's plain object adapter (maps, lists, strings, doubles), so no
 * adapter beyond Moshi's own is needed, and hands the result to the key's reader.
 */
class RepositoryAdapterFactory(
    private val repository: Repository,
    private val moshi: Moshi,
    private val errorReporter: ErrorReporter
) {
    /**
     * Reads one key. read turns the parsed JSON value into T.
     */
    inner class Adapter<T>(private val key: RepositoryKey, private val read: (Any?) -> T) {
        /** Null when the key is absent or its value can't be read; the latter is reported. */
        fun get(): T? = repository.get(key.key)?.let { json ->
            try {
                // Malformed JSON and a value of the wrong shape both throw here, so both give
                // null.
                read(moshi.adapter(Any::class.java).fromJson(json))
            } catch (e: Exception) {
                errorReporter.report("Error reading ${key.key}", e)
                null
            }
        }
    }

    fun <T> create(key: RepositoryKey, read: (Any?) -> T) = Adapter(key, read)
}

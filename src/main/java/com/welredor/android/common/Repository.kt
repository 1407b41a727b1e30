/*
 * A string key-value store that can be cleared and reports its version.
 */
package com.welredor.android.common

interface Repository {
    fun store(key: String, value: String?)

    fun get(key: String): String?

    fun clear()

    fun version(): Int
}

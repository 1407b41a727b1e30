/*
 * Receives a message and an optional cause for each error the library reports.
 */
package com.welredor.android.errorreporting

interface ErrorReporter {
    fun report(message: String, throwable: Throwable?)
}

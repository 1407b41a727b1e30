/*
 * Publishes the device's connection status as NOT_CONNECTED, WIFI or MOBILE.
 */
package com.welredor.android.network

import io.reactivex.Observable

interface NetworkConnectivityProvider {
    val observable: Observable<Status>

    enum class Status { NOT_CONNECTED, WIFI, MOBILE }
}

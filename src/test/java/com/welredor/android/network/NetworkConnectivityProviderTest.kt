/*
 * Tests connectivity statuses through Robolectric's ConnectivityManager shadow. network sets or
 * clears the active network, and each observable starts with NOT_CONNECTED before the real status.
 * The second test builds the provider directly with a fixed clock of 1,000,000, showing that the
 * first real status waits until the lazy end time.
 */
package com.welredor.android.network

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.welredor.android.Welredor
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.network.NetworkConnectivityProvider.Status
import kotlinx.coroutines.CoroutineScope
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class NetworkConnectivityProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))

    /**
     * null clears the active network; any other value makes a connected network of that type.
     */
    private fun network(type: Int?) = connectivity.setActiveNetworkInfo(type?.let {
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
    })

    @Test
    fun givesTheStatusAndItsChanges() {
        network(ConnectivityManager.TYPE_MOBILE)
        // Subscribed after the network is set, yet the first value is still NOT_CONNECTED.
        val statuses = Welredor(context, "org").networkConnectivityProvider.observable.test()
        statuses.awaitCount(2).assertValues(Status.NOT_CONNECTED, Status.MOBILE)

        network(ConnectivityManager.TYPE_WIFI)
        // The test sends the connectivity broadcast itself and then idles the main looper so the
        // receiver gets it.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        statuses.awaitCount(3).assertValues(Status.NOT_CONNECTED, Status.MOBILE, Status.WIFI)
    }

    @Test
    fun waitsOnlyForWhatIsLeftOfTheJitter() {
        network(ConnectivityManager.TYPE_WIFI)
        val reporter = object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) {}
        }
        // The clock always reads 1,000,000, so the wait is jitterEnd minus that: none for 0, and
        // 1000 ms for 1,001,000.
        fun statuses(jitterEnd: Long) = NetworkConnectivityProviderImpl(context, reporter, CoroutineScope(EmptyCoroutineContext), lazyOf(jitterEnd)) { 1_000_000L }
            .observable.test()

        // An end time already past means no wait before WIFI.
        statuses(0).awaitCount(2).assertValues(Status.NOT_CONNECTED, Status.WIFI)
        val waiting = statuses(1_001_000L)
        // After 300 ms, well short of the 1000 ms left, only NOT_CONNECTED has arrived.
        waiting.await(300, TimeUnit.MILLISECONDS)
        waiting.assertValues(Status.NOT_CONNECTED)
        // awaitCount keeps waiting, up to its default timeout, until WIFI arrives.
        waiting.awaitCount(2).assertValues(Status.NOT_CONNECTED, Status.WIFI)
    }
}

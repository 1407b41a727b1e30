/*
 * Publishes the device's network connectivity as a stream of WIFI, MOBILE or NOT_CONNECTED
 * statuses. Each fresh subscription first emits NOT_CONNECTED, then waits until the jitter end
 * time has passed, then registers a connectivity broadcast receiver that emits the current status
 * on registration and on every broadcast. Repeated consecutive statuses are dropped, and one
 * upstream is shared by all subscribers, with the latest status replayed to newcomers. Disposing
 * the last subscriber unregisters the receiver, and the next subscriber starts the whole sequence
 * again.
 */
package com.welredor.android.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

/**
 * jitterTimeEnd is an absolute time read against currentTimeFunc, both taken as milliseconds by
 * the timer below.
 */
internal class NetworkConnectivityProviderImpl(
    context: Context,
    private val errorReporter: ErrorReporter,
    private val coroutineScope: CoroutineScope,
    private val jitterTimeEnd: Lazy<Long>,
    private val currentTimeFunc: () -> Long
) : NetworkConnectivityProvider {

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override val observable: Observable<NetworkConnectivityProvider.Status> =
        Observable
            .concat(
                Observable.just(NetworkConnectivityProvider.Status.NOT_CONNECTED),
                // Waits out the jitter period before listening for connectivity changes
                Observable.defer {
                    // Remaining delay is end minus now, clamped at zero: end 5000 and now 3200
                    // waits 1800 ms, while a now past the end waits 0. The timer emits no items,
                    // so concat just moves on to the receiver once it completes, and defer
                    // recomputes the delay for each new upstream subscription.
                    Completable.timer(
                        (jitterTimeEnd.value - currentTimeFunc()).coerceAtLeast(0),
                        TimeUnit.MILLISECONDS
                    ).toObservable<NetworkConnectivityProvider.Status>()
                },
                Observable.create<NetworkConnectivityProvider.Status> { emitter ->
                    val receiver = createBroadcastReceiver(emitter)
                    context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

                    // Runs on dispose, including when refCount drops to zero; an unregister
                    // failure is reported instead of thrown.
                    emitter.setCancellable {
                        try {
                            context.unregisterReceiver(receiver)
                        } catch (e: Exception) {
                            errorReporter.report("Error unregistering receiver", e)
                        }
                    }

                    // Emits the status right after registering, so subscribers get a real value
                    // without waiting for the first broadcast.
                    if (!emitter.isDisposed) {
                        emitter.onNext(getCurrentStatus(connectivityManager))
                    }
                }
            )
            .distinctUntilChanged()
            .subscribeOn(Schedulers.single())
            .replay(1).refCount()
            .observeOn(Schedulers.io())

    private fun createBroadcastReceiver(emitter: ObservableEmitter<NetworkConnectivityProvider.Status>) =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent
            ) {
                try {
                    // Moves the emission onto the same single-thread scheduler that the stream
                    // subscribes on, so this emitter's onNext calls come from one thread.
                    Completable
                        .fromCallable {
                            if (!emitter.isDisposed) {
                                emitter.onNext(getCurrentStatus(connectivityManager))
                            }
                        }
                        .subscribeOn(Schedulers.single())
                        .subscribeBy(
                            onError = { throwable ->
                                errorReporter.report("Error when emitting network connectivity", throwable)
                            },
                            onComplete = {}
                        )
                } catch (t: Throwable) {
                    errorReporter.report("Unhandled error when receiving connectivity", t)
                }
            }
        }

    /**
     * No active network gives NOT_CONNECTED, a WIFI-type network gives WIFI, and every other
     * network type is reported as MOBILE.
     */
    private fun getCurrentStatus(connectivityManager: ConnectivityManager) =
        connectivityManager.activeNetworkInfo.toOption().map {
            if (it.type == ConnectivityManager.TYPE_WIFI) {
                NetworkConnectivityProvider.Status.WIFI
            } else {
                NetworkConnectivityProvider.Status.MOBILE
            }
        }.getOrElse { NetworkConnectivityProvider.Status.NOT_CONNECTED }
}

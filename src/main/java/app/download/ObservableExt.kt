/*
 * Gives RxJava Observable the same scheduler helpers: subscribing on the io or computation pool,
 * emitting on the Android main thread, and combined switches for both steps.
 */
package app.download

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

fun <T> Observable<T>.uiObs(): Observable<T> {
    return observeOn(AndroidSchedulers.mainThread())
}

fun <T> Observable<T>.ioSub(): Observable<T> {
    return subscribeOn(Schedulers.io())
}

fun <T> Observable<T>.cmpSub(): Observable<T> {
    return subscribeOn(Schedulers.computation())
}

/**
 * observeOn affects only later operators, so this order does the upstream work on io and delivers
 * each item on the main thread.
 */
fun <T> Observable<T>.asyncSwitch(): Observable<T> {
    return ioSub().uiObs()
}

fun <T> Observable<T>.computeSwitch(): Observable<T> {
    return cmpSub().uiObs()
}

/**
 * The host's collection gains the subscription when subscribed and loses it only on dispose, not
 * on completion or error.
 */
fun <T, C> Observable<T>.disposable(controller: C): Observable<T> where C: DisposableHost {
    var element: Disposable? = null
    return this.doOnSubscribe {
        element = it
        controller.disposables().add(it)
    }.doOnDispose {
        element?.let { controller.disposables().remove(it) }
    }
}

/*
 * Wraps RxJava Single with helpers that choose the io or computation subscribe scheduler, deliver
 * the result on the Android main thread, or combine both.
 */
package app.download

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

fun <T> Single<T>.uiObs(): Single<T> {
    return observeOn(AndroidSchedulers.mainThread())
}

fun <T> Single<T>.ioSub(): Single<T> {
    return subscribeOn(Schedulers.io())
}
fun <T> Single<T>.cmpSub(): Single<T> {
    return subscribeOn(Schedulers.computation())
}

fun <T> Single<T>.asyncSwitch(): Single<T> {
    return ioSub().uiObs()
}

fun <T> Single<T>.computeSwitch(): Single<T> {
    return cmpSub().uiObs()
}

/**
 * Tracks the subscription in the host's disposables; only disposing removes it, while a success or
 * error leaves it stored.
 */
fun <T, C> Single<T>.disposable(controller: C): Single<T> where C: DisposableHost {
    var element: Disposable? = null
    return this.doOnSubscribe {
        element = it
        controller.disposables().add(it)
    }.doOnDispose {
        element?.let { controller.disposables().remove(it) }
    }
}

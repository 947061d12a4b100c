/*
 * Adds RxJava Completable scheduler shortcuts: ioSub and cmpSub pick the thread the upstream
 * subscribes on, uiObs moves completion to the Android main thread, and the switch helpers chain
 * both.
 */
package app.download

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

fun Completable.uiObs(): Completable {
    return observeOn(AndroidSchedulers.mainThread())
}

fun Completable.ioSub(): Completable {
    return subscribeOn(Schedulers.io())
}
fun Completable.cmpSub(): Completable {
    return subscribeOn(Schedulers.computation())
}

fun Completable.asyncSwitch(): Completable {
    return ioSub().uiObs()
}

fun Completable.computeSwitch(): Completable {
    return cmpSub().uiObs()
}

/**
 * Adds the subscription to the host's disposables on subscribe and removes it only on dispose, so
 * completing or failing leaves it there.
 */
fun <C> Completable.disposable(controller: C): Completable where C: DisposableHost {
    var element: Disposable? = null
    return this.doOnSubscribe {
        element = it
        controller.disposables().add(it)
    }.doOnDispose {
        element?.let { controller.disposables().remove(it) }
    }
}

/*
 * Shares one CompositeDisposable per host. Once dispose() has run, RxJava disposes any
 * subscription added later straight away.
 */
package app.download

import io.reactivex.disposables.CompositeDisposable

/**
 * A host of Rx subscriptions: the disposable() helpers add each subscription to rxComposite, and
 * dispose() releases them all when the host goes away.
 */
interface DisposableHost {
    val rxComposite: CompositeDisposable

    fun disposables(): CompositeDisposable = rxComposite

    fun dispose() = rxComposite.dispose()
}

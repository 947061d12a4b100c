/*
 * Checks the Rx extension helpers on Observable, Single and Completable. asyncSwitch and
 * computeSwitch each run work on a thread pool and deliver on the main looper, and
 * disposable(host) ties a subscription to a DisposableHost's composite. Threads are told apart by
 * name prefix and delivery by Looper.myLooper, and the main looper is idled by hand under
 * Robolectric.
 */
package com.fenvotro.scoreapp

import android.os.Looper
import android.widget.Toast
import app.download.DisposableHost
import app.download.asyncSwitch
import app.download.computeSwitch
import app.download.disposable
import app.download.showToast
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RxHelpersTest {
    private val host = object : DisposableHost {
        override val rxComposite = CompositeDisposable()
    }
    private val seen = ArrayList<String>()

    /**
     * RxJava names its io threads RxCachedThreadScheduler-N and its computation threads
     * RxComputationThreadPool-N, so cutting before "Thread" leaves "RxCached" or "RxComputation".
     */
    private fun worker() = Thread.currentThread().name.substringBefore("Thread")

    private fun delivered(worker: String) {
        // Records, for example, "RxCached then main" when the result is delivered on the main
        // looper.
        seen += worker + if (Looper.myLooper() == Looper.getMainLooper()) " then main" else " then elsewhere"
    }

    /** asyncSwitch works on the io pool, computeSwitch on the computation pool; both deliver on the main thread. */
    private fun assertSwitched() {
        // Runs up to 500 rounds of a 10 ms sleep and a main-looper idle, about five seconds, until
        // both results are recorded. Idling is what lets the main-thread deliveries run at all.
        repeat(500) {
            if (seen.size < 2) Thread.sleep(10).also { shadowOf(Looper.getMainLooper()).idle() }
        }
        // Compared as a set because the two pools may finish in either order.
        assertEquals(setOf("RxCached then main", "RxComputation then main"), seen.toSet())
    }

    @Test
    fun observableHelpers() {
        Observable.fromCallable { worker() }.asyncSwitch().subscribe { delivered(it) }
        Observable.fromCallable { worker() }.computeSwitch().subscribe { delivered(it) }
        assertSwitched()
        val subject = PublishSubject.create<Int>()
        subject.disposable(host).subscribe()
        // host.dispose() must cut the subscription made through disposable(host), leaving the
        // subject with no observers.
        host.dispose()
        assertFalse(subject.hasObservers())
    }

    @Test
    fun singleHelpers() {
        Single.fromCallable { worker() }.asyncSwitch().subscribe { name -> delivered(name) }
        Single.fromCallable { worker() }.computeSwitch().subscribe { name -> delivered(name) }
        assertSwitched()
        val subject = SingleSubject.create<Int>()
        subject.disposable(host).subscribe()
        host.dispose()
        assertFalse(subject.hasObservers())
    }

    @Test
    fun completableHelpers() {
        var io = ""
        var computation = ""
        // A Completable carries no value, so the worker name is kept in a local variable and read
        // when completion arrives.
        Completable.fromAction { io = worker() }.asyncSwitch().subscribe { delivered(io) }
        Completable.fromAction { computation = worker() }.computeSwitch().subscribe { delivered(computation) }
        assertSwitched()
        val subject = CompletableSubject.create()
        val subscription = subject.disposable(host).subscribe()
        // Subscribing through disposable(host) adds one entry, and disposing the subscription
        // itself removes it from the composite again.
        assertEquals(1, host.rxComposite.size())
        subscription.dispose()
        assertEquals(0, host.rxComposite.size())
    }

    @Test
    fun showToastShowsNullForNoMessage() {
        RuntimeEnvironment.getApplication().showToast(42, Toast.LENGTH_LONG)
        assertEquals("42", ShadowToast.getTextOfLatestToast())
        // The type argument is needed because a bare null gives no type; the toast shows "null".
        RuntimeEnvironment.getApplication().showToast<String>(null)
        assertEquals("null", ShadowToast.getTextOfLatestToast())
    }
}

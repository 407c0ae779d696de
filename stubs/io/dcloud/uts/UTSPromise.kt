// Stand-in for the uni-app runtime's promise (io.dcloud.uts), which hosts this plugin: a JS-style
// promise that settles once, and its bridge to a kotlinx Deferred.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSError(message: String) : Exception(message)

open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var rejected = false
    private var result: Any? = null
    private val listeners = mutableListOf<() -> Unit>()

    init {
        try {
            executor({ settle(false, it) }, { settle(true, it) })
        } catch (e: Throwable) {
            settle(true, e)
        }
    }

    private fun settle(rejected: Boolean, result: Any?) {
        val waiting = synchronized(this) {
            if (settled) return
            settled = true
            this.rejected = rejected
            this.result = result
            listeners.toList()
        }
        waiting.forEach { it() }
    }

    /** A promise that settles with what [react] gives once this one has settled. */
    private fun <R> chain(react: (resolve: (R) -> Unit) -> Unit): UTSPromise<R> = UTSPromise { resolve, reject ->
        val listener = {
            try {
                react(resolve)
            } catch (e: Throwable) {
                reject(e)
            }
        }
        // Unlike a JS Promise, whose reactions always run later as microtasks, a listener here
        // runs at once: on the caller's thread if the promise has already settled, otherwise on
        // the thread that settles it.
        if (synchronized(this) { settled || !listeners.add(listener) }) listener()
    }

    private fun reason(): Throwable = result as? Throwable ?: UTSError(result.toString())

    @Suppress("UNCHECKED_CAST")
    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = chain { resolve ->
        if (rejected) throw reason()
        resolve(onFulfilled(result as T))
    }

    @Suppress("UNCHECKED_CAST")
    fun `catch`(onRejected: (Throwable) -> Unit): UTSPromise<T?> = chain { resolve ->
        if (rejected) onRejected(reason())
        resolve(if (rejected) null else result as T)
    }

    companion object {
        fun resolve(): UTSPromise<Unit> = UTSPromise { resolve, _ -> resolve(Unit) }
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    then { deferred.complete(it) }.`catch` { deferred.completeExceptionally(it) }
    return deferred
}

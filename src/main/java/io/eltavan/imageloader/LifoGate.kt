package io.eltavan.imageloader

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Lets at most [permits] blocks run at once. A freed permit goes to the newest waiter; a cancelled
 * waiter leaves the queue, and a permit handed to a waiter cancelled meanwhile is passed on.
 */
class LifoGate(permits: Int) {
    private val lock = Any()
    private var free = permits
    private val waiters = ArrayDeque<CancellableContinuation<Unit>>()

    suspend fun <T> withPermit(block: suspend () -> T): T {
        acquire()
        try {
            return block()
        } finally {
            release()
        }
    }

    private suspend fun acquire() = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { synchronized(lock) { waiters.remove(cont) } }
        val granted = synchronized(lock) { (free > 0).also { if (it) free-- else waiters.addLast(cont) } }
        if (granted) grant(cont)
    }

    private fun release() {
        val next = synchronized(lock) { waiters.removeLastOrNull().also { if (it == null) free++ } }
        if (next != null) grant(next)
    }

    private fun grant(cont: CancellableContinuation<Unit>) = cont.resume(Unit) { _, _, _ -> release() }
}

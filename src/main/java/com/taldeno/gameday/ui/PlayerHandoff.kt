package com.taldeno.gameday.ui

import java.util.concurrent.atomic.AtomicReference

/**
 * Hands a pending close action from one screen to whoever opens next.
 *
 * A single slot, consumed on read.
 */
object PlayerHandoff {

    private val pending = AtomicReference<(suspend () -> Unit)?>(null)

    fun leave(closed: suspend () -> Unit) {
        // A second leave before await replaces the first action, which then never runs.
        pending.set(closed)
    }

    /** Takes the action that was left, if any, and runs it. */
    suspend fun await() {
        // Clearing and taking happen in one step, so two waiters never both run the same action.
        pending.getAndSet(null)?.invoke()
    }
}

package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * App-global transient notice. Any screen shows one with [show]; the host that
 * renders it reads [shown]. Process-local: a notice is not state to restore.
 */
object AppNotice {
    class Shown(val notice: Notice, val ms: Long, val undo: (() -> Unit)? = null)

    internal val shown = mutableStateOf<Shown?>(null)

    fun show(notice: Notice, ms: Long = 3_000L, undo: (() -> Unit)? = null) {
        /**
         * Replaces any current notice; only one is held at a time.
         */
        shown.value = Shown(notice, ms, undo)
    }

    val canUndo: Boolean get() = shown.value?.undo != null

    /** Clears the current notice and runs its undo; false when there is nothing to undo. */
    fun undo(): Boolean {
        val s = shown.value ?: return false
        val u = s.undo ?: return false
        // Clears the notice before running the undo, so a notice the undo shows itself is not
        // wiped afterwards.
        shown.value = null
        u()
        return true
    }
}

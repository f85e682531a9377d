package com.taldeno.gameday.data

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Is the app on-screen? Follows the watched lifecycle (STARTED..STOPPED).
 */
object AppForeground {
    private val _isForeground = MutableStateFlow(false)
    val isForeground = _isForeground.asStateFlow()

    // Whether the reminder loops run; set together with isForeground.
    private val _loops = MutableStateFlow(true)
    val loops = _loops.asStateFlow()

    @Volatile private var watching = false

    /** Hook the lifecycle once. Foreground = at least STARTED. */
    @Synchronized
    fun watch(lifecycle: Lifecycle) {
        if (watching) return
        watching = true

        set(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        lifecycle.addObserver(LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> set(true)
                Lifecycle.Event.ON_STOP  -> set(false)
                else -> {}
            }
        })
    }

    private fun set(on: Boolean) {
        _isForeground.value = on
        _loops.value = on
    }

    /** Resets the object's state for tests. */
    fun resetForTest() {
        watching = false
        _isForeground.value = false
        _loops.value = true
    }

    /** The "foreground: loops resumed" log line: each team with its next due time in whole
     *  minutes (rounded up). Entries without a due time are left out. */
    fun resumedLine(dues: List<Pair<String, Long?>>, now: Long): String {
        val parts = dues.mapNotNull { (team, due) ->
            if (due == null) null else {
                val mins = (due - now + 59_999) / 60_000      // ceil to whole minutes
                if (mins <= 0) team + "" else team + "" + mins + " min"
            }
        }
        return "foreground: loops resumed" + if (parts.isEmpty()) "" else " (" + parts.joinToString() + ")"
    }
}

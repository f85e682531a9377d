package com.taldeno.gameday.data

import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

/**
 * Runs [job] whenever [nextAt] is reached.
 *
 * 1. [nextAt] is re-evaluated against the live [clock] on every pass; an overdue instant
 *    simply runs now.
 * 2. After [job] has run, the next run is held back until at least [floorMs] have passed.
 * 3. While [awake] is false the loop waits and [job] never runs.
 *
 * Waiting races sleep(due − now) against the first change of [awake]; whichever ends first
 * wins and the pass recomputes.
 */
class DueLoop(
    private val awake: StateFlow<Boolean>,
    private val nextAt: () -> Long,
    private val job: suspend () -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val floorMs: Long = FLOOR_MS
) {
    suspend fun run() {
        var last: Long? = null
        if (!coroutineContext.isActive) return
        // Blocks until awake turns true; returns at once if it already is.
        if (!awake.value) awake.first { it }
        while (true) {
            val now = clock()
            // Floor applies only after a run: last is null until then, so MIN_VALUE leaves
            // nextAt() alone. Example: nextAt()=1000, last=5000, floorMs=60000 gives due=65000.
            val due = max(nextAt(), last?.plus(floorMs) ?: Long.MIN_VALUE)
            if (due > now) {
                val wasAwake = awake.value
                coroutineScope {
                    // Waits for awake to differ from the value read just before, so a flip during
                    // the sleep cuts the wait short and the pass recomputes.
                    val resumed = async { awake.first { it != wasAwake } }
                    val napped = async { sleep(due - now) }
                    select<Unit> {
                        resumed.onAwait {}
                        napped.onAwait {}
                    }
                    // Cancels whichever wait lost the race so neither outlives this pass.
                    coroutineContext.cancelChildren()
                }
            } else {
                // Stamped before job() runs, so the floor counts from the start of the run, not
                // its end.
                last = now
                job()
            }
            if (!coroutineContext.isActive) return
            if (!awake.value) awake.first { it }
        }
    }

    companion object {
        /** Default minimum gap between two runs of the job. */
        const val FLOOR_MS = 60_000L
    }
}

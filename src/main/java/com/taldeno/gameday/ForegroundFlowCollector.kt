/*
 * Collects foreground flags, logging a resume line with the next channel and guide due times, or a
 * pause line, but only once an earlier true value has set the shared flag.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.AppForeground
import com.taldeno.gameday.diag.YagiLog
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Logs foreground and background switches once the app has been in the foreground. */
class ForegroundFlowCollector<T> internal constructor(
    private val seen: Ref.BooleanRef,
    private val model: AppViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && seen.element) {
            val now = System.currentTimeMillis()
            YagiLog.i("YagiPerf", AppForeground.resumedLine(listOf(
                "channels" to model.channelsDueAt(now),
                "guide" to model.liveTv.guideRefresher?.nextAt(now),
            ), now))
        } else if (!value && seen.element) {
            YagiLog.i("YagiPerf", "background: loops paused")
        }
        // Set only after the checks above, so the first true value logs nothing.
        if (value) seen.element = true
    }
}

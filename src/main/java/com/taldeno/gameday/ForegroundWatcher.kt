/*
 * Feeds foreground changes to ForegroundCollector, which saves the translate queue on leaving.
 */
package com.taldeno.gameday

import android.app.Application
import com.taldeno.gameday.data.AppForeground
import kotlin.jvm.internal.Ref

internal class ForegroundWatcher(private val model: AppViewModel, private val app: Application) {
    suspend operator fun invoke() {
        // Starts false, so the first emission is never a leave.
        val wasForeground = Ref.BooleanRef()
        AppForeground.isForeground.collect(
            ForegroundCollector(wasForeground, model, app),
        )
    }
}

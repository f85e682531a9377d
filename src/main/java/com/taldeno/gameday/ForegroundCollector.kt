package com.taldeno.gameday

import android.app.Application
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Records the translate queue the moment the app leaves the screen. */
internal class ForegroundCollector(
    private val wasForeground: Ref.BooleanRef,
    private val model: AppViewModel,
    private val app: Application,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // True only on a true-to-false change; repeated false values save nothing.
        val left = wasForeground.element && !value
        // Updated before the save so the next emission compares against this value.
        wasForeground.element = value
        // Save only on leaving the foreground, and only once a translation
        // viewer is loaded.
        if (left && TranslatedSubs.viewer.value != null) {
            withContext(Dispatchers.IO) { TranslateQueueSaver(model, app)() }
        }
    }
}

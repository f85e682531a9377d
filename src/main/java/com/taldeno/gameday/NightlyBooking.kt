package com.taldeno.gameday

import android.app.Application
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.tracks.translate.TranslatedSubs

/**
 * Book the overnight refresh and replay its log.
 */
internal class NightlyBooking(private val model: AppViewModel, private val app: Application) {
    suspend operator fun invoke() {
        // A booking failure is logged by exception class only and does not stop the log replay
        // below.
        runCatching { NightlyWork.schedule(app) }.onFailure {
            YagiLog.w("YagiPerf", "overnight refresh not booked: ${it.javaClass.simpleName}")
        }
        NightlyWork.replayLog(model.prefs)

        // Refresh the translation viewer; a failure is ignored.
        runCatching { TranslatedSubs.refreshViewer(app) }
        // Noted only when the viewer is loaded, even if the refresh above failed.
        if (TranslatedSubs.viewer.value != null) HomeMemory.noteOnce(UseEvent.TRANSLATE_DOWNLOADED)

        // Book the overnight subtitle check, then replay its log.
        runCatching { OvernightSubsWork.schedule(app) }.onFailure {
            YagiLog.w("YagiPerf", "overnight subtitle check not booked: ${it.javaClass.simpleName}")
        }
        // Runs whether or not the booking above succeeded.
        OvernightSubsWork.replayLog(app)
    }
}

/*
 * Marks one WatchEntry watched through the view model's vod, then shows a notice with duration
 * 3_000.
 */
package com.taldeno.gameday

import com.taldeno.gameday.ui.AppNotice
import com.taldeno.gameday.ui.Notice
import com.taldeno.gameday.ui.NoticeKind

internal class MarkWatchedAction(private val vm: AppViewModel, private val e: WatchEntry) {

    suspend fun run() {
        // The notice waits for this call to finish: true gives the Success notice, false gives a
        // hint to retry from the show's page.
        val watched = vm.vod.markEntryWatched(e)
        AppNotice.show(
            if (watched) Notice("Marked as watched", NoticeKind.Success)
            else Notice("Couldn't load the episodes  ·  try again from the show's page"),
            3_000,
        )
    }

}

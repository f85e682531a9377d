/*
 * Draws the timing row for one own subtitle inside a lazy item, using the nudge callback and
 * carried value from the OwnSheet. The body is skipped when the change flags report nothing new
 * and the composer allows skipping.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.taldeno.gameday.tracks.own.OwnSub

/** Timing row of an own subtitle. */
private class OwnTimingItem(
    private val sub: OwnSub,
    private val own: OwnSheet,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The skip needs bit 0 clear and bit 4 set in changed, for example changed = 0x10.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {traceEventStart(384805059, changed, -1, "com.taldeno.gameday.ui.TracksSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Subtitles.kt:328)")}
        // The nudge callback and carried value are read from own on every run, not captured
        // earlier.
        OwnTimingRow(sub, own.onNudge, own.carried)
        if (isTraceInProgress()) {traceEventEnd()}
    }
}

/*
 * Composes the pit wall's tiles by calling WallTile once for each feed in wall.broadcast, in list
 * order. Each tile is 210 dp and receives the same start time, focus requester and play callback.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.taldeno.gameday.sports.f1.Feed
import com.taldeno.gameday.sports.f1.PitWall

/** Content of the pit wall: one wall tile per broadcast feed. */
private class WallTilesContent(
    private val wall: PitWall,
    private val start: Long,
    private val target: FocusRequester,
    private val onPlay: (Feed) -> Unit,
) : (Composer, Int) -> Unit {
        override fun invoke(c: Composer, changed: Int) {
            // With no parameters but the composer, skipping depends only on the caller's bits: bit
            // 1 must be set, bit 0 must be clear, and the composer must allow skipping.
            if ((changed and 3) == 2 && c.skipping) {
                c.skipToGroupEnd()
            } else {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1097525513, changed, -1, "com.taldeno.gameday.ui.PitWallScreen.<anonymous>.<anonymous>.<anonymous> (PitWallScreen.kt:89)")
                }
                val broadcast = wall.broadcast
                val startTime = start
                val requester = target
                val play = onPlay
                // An empty broadcast list composes no tiles; otherwise every tile receives the
                // same FocusRequester.
                for (element in broadcast) {
                    val feed = element
                    PitWallScreenKt.`_access$WallTile_3xixttE`(feed, startTime, requester, play, 210.dp, c, 24960)
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            }
        }
    }

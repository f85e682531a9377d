/*
 * Stores the arguments of a single wall-date content call, including the date, plan, zone and
 * callbacks. Invoking it with a composer and flags reruns wallDateContentRestart with those same
 * captured values.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import com.taldeno.gameday.walls.Reminders
import com.taldeno.gameday.walls.WallDate
import com.taldeno.gameday.walls.WallPlan
import java.time.Instant
import java.time.ZoneId

class WallsPageExternalSyntheticLambda26(
    private val date: WallDate,
    private val plan: WallPlan,
    private val reminders: Reminders,
    private val claimed: Set<String>,
    private val available: Collection<MediaEntry>,
    private val now: Instant,
    private val zone: ZoneId,
    private val standalone: Boolean,
    private val onPickMedia: (MediaEntry?) -> Unit,
    private val onBack: () -> Unit,
    private val onCommit: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // The same two stored change values go with every rerun, while composer and flags come
        // fresh from each invoke.
        wallDateContentRestart(
            date,
            plan,
            reminders,
            claimed,
            available,
            now,
            zone,
            standalone,
            onPickMedia,
            onBack,
            onCommit,
            changed,
            changed1,
            composer,
            flags,
        )
    }
}

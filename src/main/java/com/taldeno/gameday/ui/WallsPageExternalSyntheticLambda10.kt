/*
 * Stores every argument of a wall-plan content call so it can be run again as a (Composer, Int)
 * function. Each invoke passes the captured plan, reminders, claimed set, available media, time,
 * callbacks and cog to wallPlanContentRestart, along with the two stored change values and the
 * composer and flags it receives.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import com.taldeno.gameday.walls.Reminders
import com.taldeno.gameday.walls.WallDate
import com.taldeno.gameday.walls.WallPlan
import java.time.Instant

class WallsPageExternalSyntheticLambda10(
    private val plan: WallPlan,
    private val standalone: Boolean,
    private val reminders: Reminders,
    private val claimed: Set<String>,
    private val available: Collection<MediaEntry>,
    private val now: Instant,
    private val onBack: () -> Unit,
    private val onPick: (WallDate, String) -> Unit,
    private val onPickMedia: (MediaEntry?) -> Unit,
    private val onCommit: () -> Unit,
    private val onCancel: () -> Unit,
    private val cog: CogReturn,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // changed and changed1 are fixed when the object is built and reused on every call; only
        // composer and flags differ per invoke.
        wallPlanContentRestart(
            plan,
            standalone,
            reminders,
            claimed,
            available,
            now,
            onBack,
            onPick,
            onPickMedia,
            onCommit,
            onCancel,
            cog,
            changed,
            changed1,
            composer,
            flags,
        )
    }
}

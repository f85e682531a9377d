package com.taldeno.gameday.profiles

import com.taldeno.gameday.walls.DueReminder
import com.taldeno.gameday.walls.Reminders
import com.taldeno.gameday.walls.WallPlan
import com.taldeno.gameday.walls.WallReminders
import java.time.Instant
import java.time.ZoneId

/** Notices for every applet profile, not just the one on the phone. */
object ProfileReminders {

    class Owned(val profile: UserProfile, val reminders: Reminders)
    class Due(val owner: UserProfile, val due: DueReminder)

    /**
     * The first due reminder across everyone's lists. The walk starts
     * with the active profile, so its reminder is returned if it has one.
     */
    fun due(all: List<Owned>, activeId: Int, plans: List<WallPlan>,
            now: Instant, zone: ZoneId
    ): Due? {
        /**
         * sortedBy is stable, so after the active profile the others keep their order in the list;
         * only the active one is moved to the front.
         */
        for (owner in all.sortedBy { if (it.profile.id == activeId) 0 else 1 }) {
            val here = WallReminders.due(owner.reminders, plans, now, zone)
                ?: continue
            // The first owner with anything due wins; later profiles are not looked at, even if
            // theirs is due sooner.
            return Due(owner.profile, here)
        }
        return null
    }

    /** "<name>'s reminder: ..." when there is more than one profile. */
    fun noticeMain(d: Due, profiles: Int): String {
        val text = WallReminders.noticeMain(d.due)
        // With one profile the name would only repeat what the phone already shows, so the bare
        // text is used.
        return if (profiles >= 2) "${d.owner.name}'s reminder: $text" else text
    }
}

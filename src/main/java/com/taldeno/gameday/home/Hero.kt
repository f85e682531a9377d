package com.taldeno.gameday.home

import java.time.Duration

object Hero {

    /** Between these one can call the title paused; outside them, it is "just started" or "almost done". */
    const val MIN_FRACTION = 0.05

    /** If the end credits roll and nobody pressed finish, the room does not say *resume*. */
    const val MAX_FRACTION = 0.90

    /** How soon before its start a followed game already counts. */
    val SOON: Duration = Duration.ofMinutes(10)

    /** Both sides of the kick‑off moment. */
    val REMINDER_WINDOW: Duration = Duration.ofMinutes(30)

    /** Half‑watched titles older than this are not offered again. */
    val RECENT: Duration = Duration.ofDays(14)

    /**
     * Walks the rules in order and returns the first that matches, or null when none does.
     */
    fun pick(i: HeroInputs): HeroChoice? {
        fun ok(key: String) = key !in i.notNow

        // The first three rules presume sports at all; a household without sports skips them.
        if (i.hasSports) {
            // A game counts if live or starting within SOON; one already started but not live is
            // skipped. Latest start wins.
            i.followed.filter { ok(it.key) && (it.live || (!it.start.isBefore(i.now) && Duration.between(i.now, it.start) <= SOON)) }
                .maxByOrNull { it.start }?.let { return HeroChoice(HeroRule.TEAM_LIVE, it.key) }

            i.liveWalls.firstOrNull { ok(it.key) }?.let { return HeroChoice(HeroRule.WALL_LIVE, it.key) }

            // Within 30 minutes either side of start; e.g. a 19:00 start matches 18:30 to 19:30.
            // Closest start wins.
            i.reminders.filter { ok(it.key) && Duration.between(it.start, i.now).abs() <= REMINDER_WINDOW }
                .minByOrNull { Duration.between(it.start, i.now).abs() }
                ?.let { return HeroChoice(HeroRule.REMINDER, it.key) }
        }

        // Hour in the household's zone, so habits follow local time.
        val hour = i.now.atZone(i.zone).hour
        // Fraction must lie in 0.05 to 0.90 inclusive and last watched within 14 days; titles
        // watched often at this hour rank first, then most recent.
        i.partWatched
            .filter { ok(it.key) && it.fraction in MIN_FRACTION..MAX_FRACTION && Duration.between(it.lastAt, i.now) <= RECENT }
            .sortedWith(compareByDescending<HeroTitle> { WatchLog.playsAtHour(i.plays, it.habit, hour, i.zone) }.thenByDescending { it.lastAt })
            .firstOrNull()?.let { return HeroChoice(HeroRule.PART_WATCHED, it.key) }

        WatchLog.usualChannel(i.plays, i.now, i.zone, ::ok)?.let { return HeroChoice(HeroRule.USUAL_CHANNEL, it) }

        (i.newEpisodes.filter { ok(it.key) }.maxByOrNull { it.addedAt }
            ?: i.newFilms.filter { ok(it.key) }.maxByOrNull { it.addedAt })?.let {
            return HeroChoice(HeroRule.SOMETHING_NEW, it.key)
        }

        // Nothing met the standard, so there is no pick.
        return null
    }
}

package com.taldeno.gameday.home

import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.walls.WallDate
import com.taldeno.gameday.walls.WallKind
import java.time.Duration
import java.time.Instant

/**
 * Pure projections of [HomeWorld] — the home screen's behaviour as plain,
 * JVM-testable functions: hero, jump-back-in, coming-up and door summaries.
 */
object HomeFeed {

    /** Fourteen days -- how far ahead the coming-up row looks. */
    val AHEAD: Duration = Duration.ofDays(14)

    /** The most entries the coming-up row ever holds. */
    const val COMING = 10

    // ---- sources ----

    /** Every game across the rows, once each. */
    private fun views(w: HomeWorld): Sequence<GameView> =
        w.rows.asSequence().flatMap { it.games }.distinctBy { it.game.id }

    /** The wall a team game belongs to, when it is currently window-open. */
    private fun wallOf(w: HomeWorld, gv: GameView): WallKind? =
        w.openable.entries.firstOrNull { it.value.game.id == gv.game.id }?.key

    /** Remindered wall dates, live or upcoming, of every plan that isn't switched off. */
    private fun reminded(w: HomeWorld): List<WallDate> =
        w.plans.filter { !it.off }.flatMap { it.live + it.upcoming }
            .filter { w.reminders.covers(it) }

    // ---- the hero ----

    /** The [Hero] input built from the world. */
    fun heroInputs(w: HomeWorld): HeroInputs = HeroInputs(
        w.now,
        w.zone,
        w.hasSports,
        views(w)
            .filter { it.favorite && !it.game.isWallCard && it.game.state != GameState.POST }
            .map { HeroGame("game:${it.game.id}", it.game.start,
                it.game.state == GameState.LIVE) }
            .toList(),
        w.plans.filter { it.isLive && !it.off && it.kind in w.openable }
            .map { HeroWall("wall:${it.kind.name}") },
        reminded(w).map { HeroReminder("rem:${it.id}", it.at) },
        (w.movies + w.shows).map {
            HeroTitle("vod:${it.key}", it.fraction.toDouble(),
                Instant.ofEpochMilli(it.updatedAt), WatchLog.titleKey(it.item.kind == VodKind.SERIES, it.item.id)) },
        w.log.plays,
        w.vod.newEpisodes
            .filter { !NotInterested.hides(it.first, w.notInterested) }
            .mapNotNull { (item, _) -> VodSummary.addedAt(item)?.let { HeroNew("new:${item.kind.name}:${item.id}", it) } },
        w.vod.newFilms
            .filter { !NotInterested.hides(it, w.notInterested) }
            .mapNotNull { item -> VodSummary.addedAt(item)?.let { HeroNew("new:${item.kind.name}:${item.id}", it) } },
        w.notNow + w.log.plays
            .filter { play -> WatchLog.channelOf(play.key)?.let { w.channel(it) == null } == true }   // channel gone -- retire its vote
            .map { it.key },
    )

    /** The ONE hero: the pick's rule joined back to the data that made it. */
    fun hero(w: HomeWorld): HeroItem? {
        // The pick only returns a key and a rule; each branch below looks the key up again, so a
        // key whose source vanished between the pick and the lookup yields null rather than a
        // stale item.
        val pick = Hero.pick(heroInputs(w)) ?: return null
        return when (pick.rule) {
            // Keys must be built exactly as in heroInputs ("game:", "wall:", "rem:", "vod:",
            // "new:KIND:id"); changing one prefix without the other means the pick never joins
            // back.
            HeroRule.TEAM_LIVE -> views(w).firstOrNull { "game:${it.game.id}" == pick.key }
                ?.let { HeroItem.Game(it, wallOf(w, it)) }
            // A live plan whose wall is no longer in openable gives no hero at all, matching the
            // openable filter applied when the input was built.
            HeroRule.WALL_LIVE -> w.plans.firstOrNull { "wall:${it.kind.name}" == pick.key }
                ?.let { p -> w.openable[p.kind]?.let { HeroItem.Wall(p.kind, p.live.firstOrNull(), it) } }
            HeroRule.REMINDER -> reminded(w).firstOrNull { "rem:${it.id}" == pick.key }
                ?.let { HeroItem.Reminder(it, w.openable[it.kind]) }
            HeroRule.PART_WATCHED -> (w.movies + w.shows)
                .firstOrNull { "vod:${it.key}" == pick.key }?.let { HeroItem.Resume(it) }
            // The channel id is parsed out of the play key; a channel that no longer exists gives
            // null, as its vote was already retired through notNow.
            HeroRule.USUAL_CHANNEL -> WatchLog.channelOf(pick.key)?.let { w.channel(it) }
                ?.let { HeroItem.Channel(it) }
            // Episodes are searched before films; a new film is shown with no episode attached.
            HeroRule.SOMETHING_NEW -> w.vod.newEpisodes
                .firstOrNull { "new:${it.first.kind.name}:${it.first.id}" == pick.key }
                ?.let { HeroItem.New(it.first, it.second) }
                ?: w.vod.newFilms.firstOrNull { "new:${it.kind.name}:${it.id}" == pick.key }
                    ?.let { HeroItem.New(it, null) }
        }
    }

    /** False once the hero's key has been set aside for now, or its source is gone. */
    fun stillOffered(hero: HeroItem, w: HomeWorld): Boolean = when {
        // Setting the hero aside wins over every other check, even when its source is still
        // present.
        hero.key in w.notNow -> false
        // A resume entry is gone once its key leaves both the movie and show lists, for example
        // after it finishes or is removed.
        hero is HeroItem.Resume ->
            (w.movies + w.shows).any { it.key == hero.entry.key }
        hero is HeroItem.New -> !NotInterested.hides(hero.item, w.notInterested)
        else -> true
    }

    // ---- jump back in ----

    /**
     * "Jump back in": a recent game that is LIVE RIGHT NOW with a usable
     * stream, a part-watched show, the last channel, a part-watched film --
     * minus whatever the [hero] already shows.
     */
    fun jumpBackIn(w: HomeWorld, hero: HeroItem?): List<JumpItem> {
        // recentGames is in the world's own order, so the first recent game that is live with at
        // least one stream wins; later ones are never shown.
        val byId = views(w).associateBy { it.game.id }
        val game = w.recentGames.firstNotNullOfOrNull {
            byId[it]?.takeIf { gv -> gv.game.state == GameState.LIVE && gv.streams.isNotEmpty() } }
        // Slot order here is the row order: game, show, channel, film. Each slot is filled only by
        // the first matching entry of its source.
        val items = listOf(
            game?.let(JumpItem::Game),
            w.shows.firstOrNull { !it.finished }?.let(JumpItem::Title),
            w.lastChannel?.let(JumpItem::Channel),
            w.movies.firstOrNull { !it.finished }?.let(JumpItem::Title),
        )
        // Drop whatever the hero already shows.
        return items.filterNotNull().filter { it.key != hero?.key }
    }

    // ---- the forward radar: coming up ----

    /**
     * The forward radar: remindered and next wall dates plus favourite-team
     * fixtures (pre, in the future) within [AHEAD], soonest first, at most
     * [COMING]; empty when sports are off.
     */
    fun comingUp(w: HomeWorld): List<ComingItem> {
        // With sports off the row is empty, so no wall date or team fixture ever reaches it.
        if (!w.hasSports) return emptyList()
        val until = w.now.plus(AHEAD)

        // A plan's next date is kept even without a reminder; distinctBy drops it when it is also
        // a remindered upcoming date, and the covers check later marks which ones carry a
        // reminder.
        val reminders = w.plans.filter { !it.off }
            .flatMap { plan ->
                (plan.upcoming.filter { w.reminders.covers(it) } + listOfNotNull(plan.next))
                    .distinctBy { it.id } }
            .filter { !it.live && it.at.isBefore(until) && it.at.isAfter(w.now) }
            .map { ComingItem.WallDay(it, w.reminders.covers(it)) }
        val teams = views(w)
            .filter { it.favorite && !it.game.isWallCard && it.game.state == GameState.PRE
                      && it.game.start.isAfter(w.now)
                      && it.game.start.isBefore(until) }
            .map(ComingItem::TeamGame).toList()
        // Reminders and fixtures are merged before sorting, so one early fixture can push a
        // reminder past the limit; for example eleven items within fourteen days keep only the ten
        // soonest.
        return (reminders + teams).sortedBy { it.at }.take(COMING)
    }

    // ---- door summaries ----

    /** The summary hint under a door row: a count, its label and a sub-line. */
    fun doorHint(
        door: Door,
        w: HomeWorld,
        favourites: Int,
        channels: Int,
        picks: List<String>,
    ): DoorHint = when (door) {
        Door.SPORTS -> if (!w.hasSports) {
            DoorHint("", "Not set up", "OK to pick")
        } else {
            val live = views(w).count { it.game.state == GameState.LIVE && !it.game.isWallCard }
            // Only the first open wall is named, in the map's own key order.
            val openWall = w.openable.keys.firstOrNull()
            // A switched-off plan never supplies the next wall date, even when it is the soonest.
            val next = w.plans.filter { !it.off }.mapNotNull { it.next }.minByOrNull { it.at }
            val wallLine = when {
                openWall != null -> "${openWall.kicker} on"
                next != null -> "Next: ${next.kind.kicker}"
                else -> ""
            }
            // The first two picked teams, as one phrase.
            val teams = picks.take(2).joinToString(" and ")
            // When games are live the sub-line prefers the wall line and falls back to the teams;
            // otherwise teams take the label and the wall line the sub-line.
            if (live > 0) DoorHint("$live live now", "", wallLine.ifEmpty { teams }, true)
            else DoorHint("", teams.ifEmpty { "Today's games" }, wallLine)
        }
        Door.LIVE_TV -> when {
            // Favourites take channels from 1 upward, so three favourites read "on ch 1–3";
            // exactly one drops the range.
            favourites > 0 -> DoorHint("$favourites",
                if (favourites == 1) " favourite" else " favourites",
                if (favourites == 1) "on ch 1" else "on ch 1\u2013$favourites")
            else -> DoorHint(if (channels > 0) "%,d".format(channels) else "",
                if (channels > 0) " channels" else "Every channel", "No favourites yet")
        }
        Door.MOVIES -> {
            val sub = when {
                // My List wins over the part-watched count; both are zero when the sub-line is
                // empty.
                w.vod.myListMovies > 0 -> "${w.vod.myListMovies} on My List"
                w.movies.isNotEmpty() -> "${w.movies.size} part-watched"
                else -> ""
            }
            if (w.vod.newFilms.isNotEmpty()) DoorHint("${w.vod.newFilms.size} new", " this week", sub)
            else DoorHint("", sub.ifEmpty { "Films to watch" }, "")
        }
        Door.SHOWS -> when {
            // first() is safe here only because this branch requires a non-empty list; two
            // episodes read "Title +1".
            w.vod.newEpisodes.isNotEmpty() -> DoorHint(
                "${w.vod.newEpisodes.size} new episode${if (w.vod.newEpisodes.size == 1) "" else "s"}",
                "", w.vod.newEpisodes.map { it.first.title }.first() +
                    if (w.vod.newEpisodes.size > 1) " +${w.vod.newEpisodes.size - 1}" else "")
            w.vod.myListShows > 0 -> DoorHint("", "${w.vod.myListShows} on My List", "")
            else -> DoorHint("",
                w.shows.firstOrNull()?.item?.title?.let { "Next: $it" } ?: "Series to follow", "")
        }
    }
}

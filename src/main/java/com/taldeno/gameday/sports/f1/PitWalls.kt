package com.taldeno.gameday.sports.f1

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.NameDates
import com.taldeno.gameday.match.SlotTimes
import com.taldeno.gameday.match.StreamOption
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.match.US_EASTERN
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.text.Regex

/**
 * Builds the pit wall for a live F1 session: broadcast feeds, data feeds
 * (timing, tracker, pit lane, radio, battle) and onboard cams grouped by team.
 *
 * Channels beyond the matched ones only join when their written dates or slot
 * times fit the session, and a category whose onboard cams largely resolve to
 * drivers off the current grid is treated as misfiled and skipped.
 */
object PitWalls {

    private val SLOT_NEAR = Duration.ofHours(3)

    /** Data feed kinds, in the order their cards are shown. */
    private val DATA_KINDS = listOf(
        FeedKind.DATA, FeedKind.TRACKER, FeedKind.PITLANE, FeedKind.RADIO, FeedKind.BATTLE,
    )

    private val TITLES = mapOf(
        FeedKind.DATA to "Live timing",
        FeedKind.TRACKER to "Driver tracker",
        FeedKind.PITLANE to "Pit lane",
        FeedKind.RADIO to "Team radio",
        FeedKind.BATTLE to "Battle channel",
    )

    /** Channels whose name or category mentions F1. */
    fun candidates(channels: List<Channel>): List<Channel> =
        channels.filter { F1Feeds.mentionsF1(it.name, it.norm, it.catNorm) }

    /**
     * The pit wall for [game], or null unless it is a live F1 session.
     * [dates] gives the dates known for a channel.
     */
    fun build(
        game: Game,
        matched: List<StreamOption>,
        channels: List<Channel>,
        now: Instant,
        focus: String?,
        dates: (Channel) -> List<LocalDate>,
    ): PitWall? {
        // Only live F1 sessions get a pit wall; every other game gets null.
        if (game.league != League.F1 || !F1Window.live(game, now)) return null

        val grid = F1Grid.current(game.drivers)
        val read = { c: Channel -> F1Feeds.read(c.name, c.norm, c.catNorm, grid) }

        // Matched channels that read as F1 feeds; plain broadcasts without a
        // slot are left to the open list.
        val reads = matched.mapNotNull { opt ->
            val feed = read(opt.channel)?.takeIf { it.kind != FeedKind.BROADCAST || it.slot != null }
            feed?.let { opt.channel to it }
        }
        // Matched channels read here are left out of the open broadcast list, which uses the
        // channels not taken.
        val taken = reads.map { it.first.id }.toSet()
        // Every matched channel, read or not, is excluded from the scan of other channels so none
        // appears twice.
        val owned = matched.map { it.channel.id }.toSet()

        // Other channels join when their written dates (F1 groups) or their
        // dates and slot times fit the session.
        val claimed = reads + channels.asSequence()
            .filter { it.id !in owned }
            .mapNotNull { c -> read(c)?.let { c to it } }
            .filter { (c, _) -> if (F1Feeds.isF1Group(c.catNorm)) groupFits(c, game, dates) else slotFits(c, game, dates) }
            .toList()

        // Named onboard cams resolved to drivers; the flag marks a driver
        // found off the current grid.
        data class Onboard(val channel: Channel, val feed: FeedName, val resolved: Pair<Driver, Boolean>?)

        val onboards = claimed.filter { it.second.kind == FeedKind.ONBOARD }
            .map { (c, f) -> Onboard(c, f, f.driver?.let { resolve(grid, f) }) }

        // A category with at least MIN_SET resolved cams, STALE_SHARE or more
        // of them off the grid, is treated as misfiled and all its feeds skipped.
        val misfiled = onboards
            .filter { it.resolved != null }
            .groupBy { it.channel.category }
            .filter { (_, all) ->
                all.size >= MIN_SET &&
                    all.count { it.resolved!!.second }.toDouble() >= all.size * STALE_SHARE
            }
            .keys
        // Skipping applies to broadcasts, data feeds and onboards alike, not just the onboard
        // cams.
        fun trusted(c: Channel) = c.category !in misfiled

        val rank = compareBy<Pair<Channel, FeedName>> { Feed.rank(it.second.language) }
            .thenComparator { a, b -> (if (F1Feeds.isF1Group(a.first.catNorm)) 0 else 1) - (if (F1Feeds.isF1Group(b.first.catNorm)) 0 else 1) }

        // Matched channels not claimed above stay broadcasts: a slot label when
        // the source gave no net, else the net or the cleaned channel name.
        val openBroadcast = matched.filter { opt -> opt.channel.id !in taken }.map { opt ->
            val clean = Text.clean(opt.channel.name)
            val lang = read(opt.channel)?.language
            // A slot label is only taken when the match gave no net; a known net always names the
            // feed.
            val slot = if (opt.net != null) null else F1Feeds.slot(opt.channel.name)
            if (slot != null) {
                Feed(
                    opt.channel, FeedKind.BROADCAST, slot,
                    detail = tagged(lang, Text.clean(F1Feeds.title(opt.channel.name))),
                    language = lang,
                )
            } else Feed(opt.channel, FeedKind.BROADCAST, opt.net ?: clean.substringAfterLast('|').replace(PREFIX, "").trim().ifEmpty { clean }, clean, language = lang)
        }
        val claimedBroadcast = claimed
            .filter { (c, f) -> f.kind == FeedKind.BROADCAST && f.slot == null && trusted(c) }
            .sortedWith(rank)
            .map { (c, f) ->
                val sub = listOfNotNull(f.language, if (f.backup) "backup" else null)
                    .joinToString(" · ").ifEmpty { where(c) }
                Feed(c, FeedKind.BROADCAST, "F1 TV", sub, language = f.language)
            }

        val dorman = claimed
            .filter { it.second.slot != null && trusted(it.first) }
            .sortedWith(
                compareBy<Pair<Channel, FeedName>> { it.second.slot }
                    .thenComparator { a, b -> (if (F1Feeds.isF1Group(a.first.catNorm)) 0 else 1) - (if (F1Feeds.isF1Group(b.first.catNorm)) 0 else 1) },
            )
            .map { (c, f) ->
                // Slotted F1 TV channels, listed after the other broadcasts.
                Feed(c, FeedKind.BROADCAST, "F1 TV ${f.slot}", where(c), generic = true)
            }

        val broadcasts = (openBroadcast + claimedBroadcast)
            .sortedBy { Feed.rank(it.language) } + dorman

        val data = DATA_KINDS.flatMap { kind ->
            claimed.filter { it.second.kind == kind && trusted(it.first) }
                .sortedWith(rank)
                .map { (c, f) -> Feed(c, kind, TITLES.getValue(kind), tagged(f.language, where(c)), language = f.language) }
        }

        // A blank focus is treated as none, so it never marks a favourite.
        val focusClean = focus?.takeIf { it.isNotBlank() }
        val driverFeeds = onboards.filter { trusted(it.channel) }
            .sortedWith(Comparator { a, b -> (if (F1Feeds.isF1Group(a.channel.catNorm)) 0 else 1) - (if (F1Feeds.isF1Group(b.channel.catNorm)) 0 else 1) })
            .map { ob ->
                val driver = ob.resolved?.first
                // Cams without a resolved driver show the car number, else a mix label.
                when {
                    driver != null -> Feed(
                        ob.channel, FeedKind.ONBOARD, driver.code, tagged(ob.feed.language, driver.last, false),
                        driver = driver, favourite = focusClean != null &&
                            F1Grid.find(listOf(driver), focusClean) != null, language = ob.feed.language,
                    )
                    ob.feed.car != null -> Feed(
                        ob.channel, FeedKind.ONBOARD, "Car ${ob.feed.car}",
                        tagged(ob.feed.language, where(ob.channel)),
                        language = ob.feed.language, car = ob.feed.car,
                    )
                    else -> Feed(
                        ob.channel, FeedKind.ONBOARD, "Mix",
                        tagged(ob.feed.language, where(ob.channel)),
                        language = ob.feed.language,
                    )
                }
            }

        return PitWall(game.id, broadcasts, data, teamRows(driverFeeds, grid))
    }

    private fun where(c: Channel): String = F1Feeds.slot(c.name) ?: Text.clean(c.name)

    private fun tagged(language: String?, text: String, leading: Boolean = true): String {
        val tag = Feed.tag(language) ?: return text
        return if (leading) "$tag · $text" else "$text · $tag"
    }

    /**
     * Onboard feeds in one row per team, then rows for drivers without a team,
     * car-number cams and mixed cams. Within a team, favourites come first,
     * then by language, then by driver order.
     */
    internal fun teamRows(feeds: List<Feed>, grid: List<Driver>): List<TeamRow> {
        // The fixed driver order comes first, so current grid codes only decide the order of
        // drivers not listed there.
        val order: List<String> = F1Grid.DRIVERS_2026.map { it.code } + grid.map { it.code }
        // Drivers missing from both lists sort last; a code present in both lists takes its first
        // position.
        fun rank(f: Feed): Int = order.indexOfFirst { it == f.driver?.code }.let { if (it < 0) Int.MAX_VALUE else it }
        val feedRank = compareByDescending<Feed> { it.favourite }
            .thenBy { Feed.rank(it.language) }
            .thenBy { rank(it) }
        val onGrid = feeds.filter { it.driver?.team != null }
        // Team order follows F1Grid.TEAMS, but rows holding a favourite come first.
        val rows = F1Grid.TEAMS.mapNotNull { team ->
            onGrid.filter { it.driver!!.team == team }.takeIf { it.isNotEmpty() }
                ?.let { TeamRow(team, team.name, it.sortedWith(feedRank)) }
        }.sortedByDescending { row -> row.feeds.any { it.favourite } }
        val unknownTeam = feeds.filter { it.driver != null && it.driver.team == null }
        val carOnly = feeds.filter { it.driver == null && it.car != null }
        val mixed = feeds.filter { it.driver == null && it.car == null }
        return rows +
            listOfNotNull(unknownTeam.takeIf { it.isNotEmpty() }
                ?.let { TeamRow(null, "Other drivers", it.sortedWith(compareByDescending<Feed> { f -> f.favourite }.thenBy { f -> Feed.rank(f.language) })) }) +
            listOfNotNull(carOnly.takeIf { it.isNotEmpty() }
                ?.let { TeamRow(null, "By car number", it.sortedWith(compareBy<Feed> { f -> Feed.rank(f.language) }.thenBy { f -> f.car })) }) +
            listOfNotNull(mixed.takeIf { it.isNotEmpty() }
                ?.let { TeamRow(null, "Mixed onboard", it.sortedBy { f -> Feed.rank(f.language) }) })
    }

    /** (driver, off the grid?) for an onboard name. */
    internal fun resolve(grid: List<Driver>, f: FeedName): Pair<Driver, Boolean> {
        val name = f.driver ?: ""
        val team = f.team?.let { F1Grid.team(it) }
        val driver = F1Grid.find(grid, name, f.code)

        if (driver != null) {
            // A driver matched on the grid but without a team takes the team and code written in
            // the feed name, so the cam can still land in a team row.
            val resolved = if (driver.team == null && team != null) driver.copy(code = f.code ?: driver.code, team = team) else driver
            return resolved to false
        }
        // No grid match: the driver is built from the name alone and flagged off the grid, which
        // feeds the misfiled count.
        return F1Grid.byName(name, f.code, team) to true
    }

    /**
     * Whether a channel outside an F1 group fits the event: it needs written
     * dates or slot times, and each one present must match - a date on the
     * session's day, a slot time within SLOT_NEAR of the start.
     */
    internal fun slotFits(c: Channel, g: Game, dates: (Channel) -> List<LocalDate>): Boolean {
        val days = days(g)
        val named = written(c, g, dates)
        val hour = SlotTimes.read(c.name, c.catNorm, g.start)
        // With neither a written date nor a slot time there is nothing to tie the channel to this
        // session, so it stays out.
        if (named.isEmpty() && hour.isEmpty()) return false
        // A date written on the channel must fall on the session's day in UTC or US Eastern; a
        // late evening Eastern start shows up as the next UTC day, so both days are accepted.
        if (named.isNotEmpty() && days.none { it in named }) return false
        // A slot time counts when it lies within three hours either side of the start, so a
        // listing written in another zone or rounded to the hour still matches; every slot time
        // outside that window rejects the channel.
        if (hour.isNotEmpty() && hour.none { Duration.between(it, g.start).abs() <= SLOT_NEAR }) return false
        return true
    }

    /** Group membership only needs the date check: the group already says F1. */
    internal fun groupFits(c: Channel, g: Game, dates: (Channel) -> List<LocalDate>): Boolean =
        written(c, g, dates).let { named -> named.isEmpty() || named.any { it in days(g) } }

    /** The session's day in UTC and in US Eastern time. */
    private fun days(g: Game): Set<LocalDate> = setOf(
        g.start.atZone(ZoneOffset.UTC).toLocalDate(),
        g.start.atZone(US_EASTERN).toLocalDate(),
    )

    /**
     * Dates written in the channel name (clock times removed first), narrowed
     * to the known dates that agree with them; the known dates alone when the
     * name has none.
     */
    private fun written(c: Channel, g: Game, dates: (Channel) -> List<LocalDate>): List<LocalDate> {
        // Clock times are blanked first so that a time written like 14:30 is not read as a date;
        // the session's UTC day is passed as the reference date for the parse.
        val named = NameDates.parse(CLOCK.replace(c.name, " "), g.start.atZone(ZoneOffset.UTC).toLocalDate())
        val known = dates(c)
        if (named.isEmpty()) return known
        // When none of the known dates agrees with the name, the name's dates win, so a stale
        // known date can never override what the channel says.
        return known.filter { it in named }.ifEmpty { named }
    }

    // Threshold for calling an onboard set misfiled: a quarter or more of at
    // least three resolved cams naming drivers off the current grid.
    const val STALE_SHARE = 0.25
    const val MIN_SET = 3


    private val PREFIX = Regex("^\\s*[A-Za-z0-9]{2,4}\\s*[:|]\\s*")
    private val CLOCK = Regex("\\b\\d{1,2}:\\d{2}(?::\\d{2})?\\b")
}

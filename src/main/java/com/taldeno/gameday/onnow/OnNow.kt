package com.taldeno.gameday.onnow

import com.taldeno.gameday.catchup.CatchUp
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.data.GuideIndex
import com.taldeno.gameday.lineup.Genre
import com.taldeno.gameday.lineup.Lineup
import com.taldeno.gameday.lineup.Rail
import com.taldeno.gameday.lineup.TvChannel
import com.taldeno.gameday.naming.EventStyles
import java.time.Instant

/**
 * The On Now list: the pinned favorites plus every channel from the chosen countries (and, with a
 * market, their locals), grouped into sections with what's on now and next.
 *
 * Channels without a guide key are left out and counted, so the list can show a note about them.
 *
 * [build] takes the lineup, your choices, the tuning map, the current guide and a clock, and returns
 * sections of rows.
 */
object OnNow {
    /** Real game separators only: "Arsenal v Spurs" is a match. */
    val VERSUS = EventStyles.VERSUS.filter { it in setOf("vs.", "vs", "v", "@") }

    /**
     * Placeholder titles providers put in the grid instead of a programme ("Paid Programming",
     * "Channel No Longer Available", timeshift names). They are treated like no guide at all.
     */
    private val FILLER = Regex(
        "^(paid programming|paid program|channel no longer available|to be announced|tba|tbd|" +
            "no program(me)? information( available)?|no information available|off air|close ?down|time ?shift( ?\\d+)?)[.!]*$",
        RegexOption.IGNORE_CASE,
    )

    /** Mail-order blocks: "Mint: ..." sales, proof sets, vacuums, hair-growth offers. */
    private val PROMO = Regex(
        "(^mint:|^paid program|\\bproof sets?\\b|\\bvacuums?\\b|\\bhair (growth|regrowth|loss)\\b)",
        RegexOption.IGNORE_CASE,
    )
    /** Offer words; they only mark a promo when the title also ends with "!". */
    private val SHOUTED = Regex(
        "\\b(call now|order now|shop|buy|sale|deals?|offers?|savings|bargains?|today only)\\b",
        RegexOption.IGNORE_CASE,
    )

    /** Titles that mention a game but aren't one being played: highlights, replays, previews and the like. */
    private val NOT_LIVE_MATCH = Regex(
        "\\b(highlights|hlts|review|rewind|classics?|replay|best of|preview|reloaded)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * "Live" as a broadcast marker in guide titles: "live:" / "live|" / "live -" at the start,
     * "(live)" or "[live]" anywhere, a separator followed by "live", or "live" leading a name,
     * except when followed by common show words ("Live with ...", "Live at ...").
     */
    private val LIVE = Regex(
        "(^live\\s*[:|\\-\u2013]|\\(live\\)|\\[live]|[\\-\u2013:|]\\s*live\\b|" +
            "^live\\s+(?!(with|at|from|and|in|on|to|pd|free|forever|like|wire|aid|rescue|nation|talk|lounge|again|it|a|the)\\b)[\\p{L}\\p{N}])",
        RegexOption.IGNORE_CASE,
    )

    /** A bare all-caps "LIVE" anywhere in the title counts as the broadcast marker. */
    private val CAPS_LIVE = Regex("\\bLIVE\\b")

    // - build -

    /** @param versus the separators that mark a match title. */
    fun build(
        lineup: Lineup,
        chosen: List<String>,
        market: String?,
        favorites: List<Long>,
        keys: Map<String, String>,
        guide: GuideIndex,
        now: Long,
        games: Map<Long, OnNowGame> = emptyMap(),
        hideScores: Boolean = false,
        versus: Collection<String> = VERSUS,
    ): OnNowList {
        val resolved = HashSet<String>()
        val sections = mutableListOf<Pair<OnNowSection, List<OnNowRow>>>()

        // Favorites first, in the order you pinned them. An id that no longer resolves is skipped.
        fun gameOf(channel: TvChannel): OnNowGame? = channel.variants.firstNotNullOfOrNull { games[it.id] }

        // resolved.add is false for a key already seen, so a favorite pinned twice, or two ids for
        // the same channel, yields one row.
        val favs = favorites.mapNotNull { lineup.entryOf[it]?.takeIf { e -> resolved.add(e.key) } }
        val favRows = favs.map { buildRow(keys, guide, now, games, hideScores, it, OnNowSection.FAVORITES, ::gameOf) }
        if (favRows.isNotEmpty()) sections.add(OnNowSection.FAVORITES to favRows)

        // The rest, country by country; anything already pinned is excluded so a favorite doesn't show twice.
        val priority = chosen.withIndex().associate { (i, c) -> c to i }
        val localKeys = HashSet<String>()
        val pool = buildList<TvChannel> {
            for (code in chosen) {
                addAll(lineup.networks[code].orEmpty())
                addAll(lineup.nationalFeeds.filter { it.country == code })
                if (!market.isNullOrEmpty()) {
                    for (channel in Rail.locals(lineup, code, market)) {
                        // localKeys also marks which channels go into the LOCALS section below, so
                        // a local added once keeps that mark even if it comes in again as a
                        // network.
                        if (localKeys.add(channel.key)) add(channel)
                    }
                }
            }
            // dedupe by key (a channel can come in via two routes)
        }.filter { resolved.add(it.key) }

        val buckets = LinkedHashMap<OnNowSection, MutableList<OnNowRow>>()
        var noGuide = 0
        for (channel in pool) {
            val section = when {
                // Sports is checked before locals, so a local sports channel lands in SPORTS, not
                // LOCALS.
                channel.genre == Genre.SPORTS -> OnNowSection.SPORTS
                channel.key in localKeys -> OnNowSection.LOCALS
                else -> sectionOf(channel.genre)
            }
            // No guide key: counted for the note instead of shown.
            if (keys[channel.key] == null) { noGuide++; continue }
            val row = buildRow(keys, guide, now, games, hideScores, channel, section, ::gameOf)
            // Rows with nothing on now, or only a sales pitch, are left out.
            val title = row.now?.title
            // A null title covers both an empty guide slot and a filler title, which buildRow
            // already cleared.
            if (title == null || isPromo(title)) continue
            buckets.getOrPut(section) { mutableListOf() }.add(row)
        }

        // Channels from a country not in the chosen list sort after all chosen ones.
        val priorityOf: (OnNowRow) -> Int = { priority[it.entry.country] ?: Int.MAX_VALUE }
        val nameOf: (OnNowRow) -> String = { it.name.lowercase() }
        val bySectionOrder: (OnNowRow) -> String? = { it.key }
        val byCountry: Comparator<OnNowRow> =
            compareBy(priorityOf).thenByDescending { it.entry.variants.size }.thenBy(nameOf).thenBy(bySectionOrder)
        // Sports sorts differently: a match you can watch belongs above one that's merely on.
        val bySports: Comparator<OnNowRow> = compareBy<OnNowRow> { sportsTier(it, versus) }.then(byCountry)
        // Locals sort by network order (see [Rail.networkOrder]), then by affiliate, then like the rest.
        val byLocal: Comparator<OnNowRow> = compareBy<OnNowRow> { Rail.networkOrder(it.entry.affiliate) }
            .thenBy { it.entry.affiliate ?: "" }
            .then(byCountry)
        // Render in the canonical section order so the list reads the same way every time.
        for (section in OnNowSection.entries) {
            val rows = buckets[section] ?: continue
            val cmpN = when (section) {
                OnNowSection.SPORTS -> bySports
                OnNowSection.LOCALS -> byLocal
                else -> byCountry
            }
            // Rows are sorted once per build; hold keeps this order on refresh instead of sorting
            // again.
            sections.add(section to rows.sortedWith(cmpN))
        }
        return OnNowList(sections, noGuide)
    }

    private fun sectionOf(genre: Genre?): OnNowSection = when (genre) {
        Genre.SPORTS -> OnNowSection.SPORTS
        Genre.NEWS -> OnNowSection.NEWS
        Genre.MOVIES -> OnNowSection.MOVIES
        Genre.KIDS -> OnNowSection.KIDS
        Genre.DOCS -> OnNowSection.DOCS
        Genre.MUSIC -> OnNowSection.MUSIC
        Genre.ENTERTAINMENT, null -> OnNowSection.ENTERTAINMENT
    }

    private fun buildRow(
        keys: Map<String, String>, guide: GuideIndex, now: Long, games: Map<Long, OnNowGame>, hideScores: Boolean,
        channel: TvChannel, section: OnNowSection, gameOf: (TvChannel) -> OnNowGame?,
    ): OnNowRow {
        val key = keys[channel.key]
        // Filler is dropped here; for the row it simply isn't a programme.
        val cur = key?.let { guide.on(it, now) }?.takeIf { !isFiller(it.title) }
        val next = key?.let { guide.after(it, now) }?.takeIf { !isFiller(it.title) }
        // When any variant has a game it names the match; otherwise a live marker on the title earns "Live".
        val game = gameOf(channel)
        // A game counts as live even if the title has no marker.
        val live = game != null || (cur != null && isLive(cur.title))
        return OnNowRow(
            entry = channel, name = Rail.nameOf(channel), section = section, guideId = key,
            now = cur, next = next,
            live = channel.genre == Genre.SPORTS && live,
            game = if (hideScores) game?.matchup else game?.let { g -> if (g.score != null) "${g.matchup} · ${g.score}" else g.matchup },
        )
    }

    /** Sports order: a known game, then a match title, then a live title, then the rest. */
    internal fun sportsTier(r: OnNowRow, versus: Collection<String>): Int {
        val title = r.now?.title.orEmpty()
        return when {
            // A known game ranks first even when the current title is blank or filler.
            r.game != null -> 0
            isMatch(title, versus) -> 1
            isLive(title) -> 2
            else -> 3
        }
    }

    /** A title that isn't a real programme: blank, or one of the grid placeholders like "Paid Programming". */
    fun isFiller(title: String): Boolean = title.isBlank() || FILLER.matches(title.trim())

    /** A title that is a sales pitch: a known promo pattern, or offer words in a title ending with "!". */
    fun isPromo(title: String): Boolean {
        val t = title.trim()
        // "!" alone is not enough: a title like "Goal!" with no offer word is kept.
        return PROMO.containsMatchIn(t) || (t.endsWith("!") && SHOUTED.containsMatchIn(t))
    }

    /** "Manchester United vs Liverpool" is a match; "Soccer Saturday" and "Arena Live" are not. */
    fun isMatch(title: String, versus: Collection<String> = VERSUS): Boolean {
        // A recap word such as "highlights" wins over any separator, so "Arsenal v Spurs
        // Highlights" is not a match.
        if (NOT_LIVE_MATCH.containsMatchIn(title)) return false  // the token is a recap, not a broadcast
        // Lowercase first: "VS." must match "vs.". The separator must stand as its own word, so
        // "traverse" doesn't match "vs", and needs letters on both sides.
        val t = " ${title.lowercase()} "
        return versus.any { sep ->
            val s = " $sep "
            // Each occurrence is checked in turn, so a separator with no letters on one side does
            // not stop a later one from counting.
            var i = t.indexOf(s)
            while (i >= 0) {
                val left = t.substring(0, i)
                val right = t.substring(i + s.length)
                // Needs a letter on both sides: "v 2" or "@ home" alone do not count.
                if (left.any { it.isLetter() } && right.any { it.isLetter() }) return true
                // Moving on from i + 1 lets the search find overlapping or repeated separators.
                i = t.indexOf(s, i + 1)
            }
            false
        }
    }

    /** "ESPN: Live - Giro d'Italia" yes · "Live and Kicking" no. Case-sensitive for bare caps. */
    fun isLive(title: String): Boolean = CAPS_LIVE.containsMatchIn(title) || LIVE.containsMatchIn(title.trim())

    /** "42 min left" / "1 h 5 min left" / null once it has stopped. Rounds up, never "0 min". */
    fun left(stop: Long, now: Long): String? {
        val secs = stop - now
        // At or past the stop time there is nothing left to count, so the caller can show its own
        // wording.
        if (secs <= 0) return null
        // Rounds up to whole minutes: 61 seconds left gives 2 min, and 1 second gives 1 min, so "0
        // min left" never shows.
        val mins = (secs + 59) / 60
        if (mins < 60) return "$mins min left"
        val h = mins / 60
        val m = mins % 60
        // 125 minutes gives "2 h 5 min left"; exactly 120 gives "2 h left" with no "0 min".
        return if (m == 0L) "$h h left" else "$h h $m min left"
    }

    // - next lines -

    /** The row's second line: time left, or the next start, or a no-guide note. */
    fun line(row: OnNowRow, now: Long, at: (Long) -> String): String {
        val cur = row.now
        return when {
            // A game's matchup replaces the programme title; past the stop time the line reads
            // "ending now" rather than a time.
            cur != null -> "${row.game ?: cur.title} · ${left(cur.stop, now) ?: "ending now"}"
            // Shown only when nothing is on now.
            row.next != null -> "Next at ${at(row.next.start)}: ${row.next.title}"
            else -> "No guide for this channel"
        }
    }

    // - catch-up -

    /** The restart option for the row's current programme on the playing variant. */
    fun restartFor(row: OnNowRow, playId: Long, now: Long): RestartOption? =
        CatchUp.restartOption(row.entry.variants, playId, row.now, Instant.ofEpochSecond(now))

    /** Note for the no-guide rows: "3 channels have no guide; they're in the lists below." */
    fun noGuideNote(n: Int): String = if (n == 1) "1 channel has no guide; it's in the lists below."
    else "$n channels have no guide; they're in the lists below."

    // - refresh merge: replace content, hold position -

    /** The soonest moment a row's current programme ends or, with nothing on, its next one starts. */
    fun resortAt(rows: Collection<OnNowRow>): Long? =
        rows.mapNotNull { it.now?.stop ?: it.next?.start }.minOrNull()

    /**
     * Keeps the shown sections and row order, swapping in the fresh content for rows that are still
     * there; rows missing from the fresh pass stay as they were.
     */
    fun hold(shown: OnNowList, fresh: OnNowList): OnNowList {
        // Looks fresh rows up by key; a row shown earlier is kept in its old section and position,
        // taking the fresh content.
        val byKey = fresh.byKey
        return OnNowList(shown.sections.map { (section, rows) ->
            section to rows.map { it -> byKey[it.key]?.inSection(section) ?: it }
        }, fresh.noGuide)
    }
}

package com.taldeno.gameday.sports.tennis

import com.taldeno.gameday.lineup.Names
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.StreamOption
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.walls.TileFace
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallKind
import com.taldeno.gameday.walls.WallRow
import com.taldeno.gameday.walls.WallSection
import com.taldeno.gameday.walls.WallTile
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Game walls for multi-court tennis events: the broadcasts on top, then one tile
 * per court.
 */
object CourtWalls {

  /**
   * Channels worth resolving a timetable for: the court-feed-shaped names and every
   * "vs" match slot with a tennis word in its name or category.
   */
  fun candidates(channels: List<Channel>): List<Channel> =
    channels.filter { c ->
      if (Courts.read(c.name) != null) return@filter true
      (" vs " in c.norm || " v " in c.norm) &&
        TENNIS.any { it in c.norm || it in c.catNorm }
    }

  fun build(
    game: Game,
    matched: List<StreamOption>,
    channels: List<Channel>,
    now: Instant,
    faceOnly: Boolean,
    dates: (Channel) -> List<LocalDate>,
    zone: ZoneId = ZoneId.systemDefault(),
  ): Wall? {
    if (!game.league.isTennis || game.state != GameState.LIVE) return null

    val title = Tournaments.aliases(game.title, game.eventName, game.city)
    // Aliases that belong to other tournaments.
    val elsewhere = Tournaments.ALL.flatMap { it.aliases }
      .filter { other -> title.none { mine -> other == mine || other.contains(mine) } }
    // Matched streams first, then the remaining candidates, one per channel id.
    val pool = (matched.map { it.channel } + channels).distinctBy { it.id }

    // Feeds that can be read as a court against their timetable.
    val read = pool.mapNotNull { CourtFeeds.read(it, dates(it), game, title, elsewhere) }
    // Match slots whose names mark them as over are left out before being matched to court
    // matches.
    val named = pool.filter { CourtFeeds.matchSlot(it.name, title) && !CourtFeeds.over(it.name) }
    // Match slots naming one of this game's unfinished court matches, placed on
    // that match's court.
    val named2 = named.mapNotNull { c ->
      game.courts.firstOrNull { it.state != GameState.POST && CourtFeeds.names(it, c.norm) }
        ?.let { Copy(c, Courts.of(it.court), matchSlot = true, named = true) }
    }
    val copies = read.filter { !it.court.main }.map { Copy(it.channel, it.court, false, it.named) } +
      named2.filter { a -> read.none { it.channel.id == a.channel.id } }
    // Match slots only add to courts that real court feeds establish; a wall built from them alone
    // would have no court feed, so it is dropped.
    if (copies.none { !it.matchSlot }) return null  // nothing but match slots to place on courts

    val (day, dayZone) = CourtFeeds.venueDay(game)
    // Noon on the venue's day keeps every feed comparison anchored to that day, whatever the
    // viewer's time zone.
    val noon = day.atTime(LocalTime.NOON).atZone(dayZone).toInstant()   // pick within the match's own day
    val taken = copies.map { it.channel.id }.toSet()
    val named3 = named.map { it.id }.toSet()
    // Broadcast card: matched streams not used as courts or match slots, plus the
    // main-court feeds none of them carries; English-speaking countries first.
    val kept = matched
      .filter {
        // A stream is kept here only if it is neither a court nor a match slot, and its name reads
        // as no court or as a main court.
        it.channel.id !in taken && it.channel.id !in named3 &&
          (Courts.read(it.channel.name)?.main != false)
      }
    // Main-court feeds that no kept stream already covers are added with no network, so their
    // title falls back to where().
    val coverage = kept.map { it.channel to it.net } +
      read.filter { it.court.main && kept.none { b -> b.channel.id == it.channel.id } }
        .map { it.channel to null }
    val top = coverage.sortedBy { it.first.country !in ENGLISH }
      .map { (c, net) ->
        val station = net ?: where(c)
        WallTile(
          channel = c,
          title = station,
          detail = if (net != null) Text.clean(c.name) else listOf("Main coverage", c.country)
            .filter { it.isNotEmpty() }.joinToString(" · "),
          label = "$station · ${Text.clean(c.name)}",
          section = "BROADCAST",
          true,
        )
      }

    // --- the courts themselves ----------------------------------------------
    val courts = merged(copies.groupBy { it.court.key }, game.courts.map { Courts.of(it.court).key })
    // Feeds on a court are ranked: English-speaking country, court feed before match slot, English
    // preference order, named before unnamed, nearest timetable entry to noon, then channel id so
    // ties always resolve the same way.
    val tiles = courts.values.map { feeds ->
      val order = feeds.sortedWith(
        compareBy<Copy>({ it.channel.country !in ENGLISH }, { it.matchSlot },
          { ENGLISH.indexOf(it.channel.country) },
          { !it.named }, { minDistance(it, dates, noon) }, { it.channel.id }),
      )
      // A court name with a digit, such as "Court 5", is preferred for the title over a bare name
      // that was folded into it.
      val court = feeds.map { it.court }.firstOrNull { hasDigit(it.name) } ?: feeds.first().court
      val gc = game.courts.firstOrNull { Courts.of(it.court).key == court.key }
      val more = order.size - 1
      val best = order.first()
      WallTile(
        channel = best.channel,
        title = court.name,
        detail = (if (best.matchSlot) "Match feed · " else "Court feed · ") + where(best.channel) +
          (if (more > 0) "  +$more" else ""),
        label = court.name + " · " + where(best.channel),
        section = "COURTS",
        false,
        TileFace.COURT,
        backups = order.drop(1).map { it.channel },
        match = gc,
        // Without a known court match, say when the slot's nearest timetable entry starts.
        status = if (gc != null) null else slotStatus(best.channel, dates(best.channel), noon, now, zone),
        hopperTitle = (court.name + " · " + game.title),
      ) to court.rank
    }.sortedWith(compareBy({ it.second }, { it.first.title })).map { it.first }

    // Tiles without a known court match count as live, since no court state is known to exclude
    // them.
    val live = tiles.count { it.match?.state == GameState.LIVE || it.match == null }
    // A subtitle like "Day 3 · Quarterfinals" yields "Quarterfinals"; a subtitle with no " · " is
    // used whole unless it begins with "Day ".
    val round = game.subtitle.substringAfter(" · ", "").ifEmpty {
      if (game.subtitle.startsWith("Day ")) "" else game.subtitle
    }
    val eyebrow = listOfNotNull(
      game.title,
      game.period.takeIf { it > 0 }?.let { "Day $it" },
    ).joinToString(" · ")
    val head = listOfNotNull(
      round.ifEmpty { null },
      "$live " + (if (live == 1) "court" else "courts") + " live",
    ).joinToString(" · ")
    // Unless scores are hidden, lead with the first court in a tiebreak.
    val lead = if (faceOnly) null else tiles.firstOrNull { it.match?.tiebreak == true }

    return Wall(
      kind = WallKind.COURT,
      gameId = game.id,
      title = eyebrow,
      subtitle = head,
      sections = buildList {
        if (top.isNotEmpty()) add(WallSection("Broadcast", listOf(WallRow(top))))
        add(WallSection("Courts", listOf(WallRow(tiles)), grid = true))
      },
      // Remote-control hint shown with the wall.
      "OK plays a court  ·  ↓ in the player brings the courts back  ·  " +
        (if (faceOnly) "scores hidden" else "scores shown") + " (Settings › Sports › Scores)",
      nudge = lead?.let { "Tiebreak on ${it.title}" },
      nudgeOn = (lead?.channel ?: tiles.first().channel).id,
    )
  }

  /** Distance from noon to the nearest timetable entry of the feed, or one day if it has none. */
  private fun minDistance(c: Copy, dates: (Channel) -> List<LocalDate>, noon: Instant): Duration =
    CourtFeeds.times(c.channel, dates(c.channel), noon)
      .map { Duration.between(it, noon).abs() }.minOrNull() ?: Duration.ofDays(1)

  private fun hasDigit(s: String) = s.any { it.isDigit() }

  // A key ending in a letter is folded into the single known key that only adds a
  // number to it, e.g. "Court" into "Court 5".
  private fun merged(groups: Map<String, List<Copy>>, espn: List<String>): Map<String, List<Copy>> {
    val all = groups.keys + espn
    val out = groups.toMutableMap()
    // Each letter-ending key is folded at most once, and only when exactly one "<key> <digits>"
    // key exists among the grouped keys and the game's own court keys; with zero or several
    // candidates the group stays as it is.
    for (lone in groups.keys.filter { it.last().isLetter() }) {
      val reps = all.filter { it.startsWith("$lone ") && it.removePrefix("$lone ").all(Char::isDigit) }.distinct()
      // The lone group is appended after the numbered group's feeds, so the numbered court keeps
      // its own feeds ahead of the folded ones.
      if (reps.size == 1) out[reps[0]] = (out[reps[0]].orEmpty()) + out.remove(lone).orEmpty()
    }
    return out
  }

  /**
   * Status for a slot with no known court match: "From <time>" while its timetable
   * entry nearest to noon is still ahead, otherwise "Live".
   */
  private fun slotStatus(c: Channel, dates: List<LocalDate>, noon: Instant, now: Instant, zone: ZoneId): String {
    // The entry nearest noon is used so a feed listed on several days is judged by the match day;
    // with no entries the slot reads "Live".
    val rated = CourtFeeds.times(c, dates, noon).minByOrNull { Duration.between(it, noon).abs() }
    return if (rated != null && rated > now)
      "From " + rated.atZone(zone).format(CLOCK)
    else "Live"
  }

  private val CLOCK = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

  /** English-speaking feed countries, in order of preference. */
  private val ENGLISH = listOf("AU", "UK", "US", "CA", "IE", "NZ")
  private val TENNIS = listOf(" tennis ", " tenis ", " atp ", " wta ")
  internal fun where(c: Channel): String {
    val s = Names.groupTitle(c.category).first
    // "PPV" and "VIP" are removed as whole words, e.g. "Sports VIP HD" becomes "Sports HD"; an
    // empty result falls back to the first 24 characters of the cleaned channel name.
    return s.replace(Regex("\\b(PPV|VIP)\\b", RegexOption.IGNORE_CASE), "").replace(Regex("\\s+"), " ").trim()
      .ifEmpty { Text.clean(c.name).take(24) }
  }
  private fun place(c: Channel) = listOf(where(c), c.country).filter { it.isNotEmpty() }.joinToString(" · ")

  private class Copy(val channel: Channel, val court: Courts.Court, val matchSlot: Boolean, val named: Boolean)
}

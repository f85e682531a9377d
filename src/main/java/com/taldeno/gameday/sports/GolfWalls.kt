package com.taldeno.gameday.sports

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.StreamOption
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallKind
import com.taldeno.gameday.walls.WallRow
import com.taldeno.gameday.walls.WallSection
import com.taldeno.gameday.walls.WallTile

/**
 * The wall for a live golf major: the tournament's featured feeds ("Amen Corner",
 * "Featured Groups", "Holes 15 & 16") gathered from the channel list under their own
 * names, next to the broadcast options that were matched for the event.
 */
object GolfWalls {

    /** The majors, in normalized form. */
    private val MAJORS = listOf(
        " masters ", " pga championship ",
        " u s open ", " us open ",
        " the open ", " open championship ",
    )

    /** The words that mark a channel as one of the tournament's own featured feeds. */
    private val FEATURED = Regex(
        "(amen corner|featured groups?|featured holes?|marquee groups?" +
            "|holes? \\d{1,2}(?:\\s*(?:,|&|and)\\s*\\d{1,2})*)",
        RegexOption.IGNORE_CASE,
    )

    fun isMajor(g: Game): Boolean {
        if (g.league != League.GOLF) return false
        return isMajorName(g.title + " " + g.eventName)
    }

    /** [isMajor] without the league guard, for names that don't carry one. */
    fun isMajorName(name: String): Boolean {
        // Names are normalized before matching; the majors are stored with spaces around them so
        // "us open" matches only as whole words.
        val t = Text.norm(name)
        return MAJORS.any { it in t }
    }

    /** The channels whose names mark them as featured feeds. */
    fun candidates(channels: List<Channel>): List<Channel> =
        channels.filter { FEATURED.containsMatchIn(it.name) }

    /**
     * The wall for [game], from the matched options and the featured feeds in [channels].
     *
     * Null unless the event is a major *and* live, and null when no featured feed is found.
     */
    fun build(game: Game, matched: List<StreamOption>, channels: List<Channel>): Wall? {
        // Every path below needs a live major; finished or upcoming ones get no wall.
        if (!isMajor(game) || game.state != GameState.LIVE) return null

        val t = Text.norm(game.title)
        val masters = " masters " in t
        // "us open" has to precede "open" because one contains the other.
        val needles = when {
            masters -> listOf(" masters ")
            " u s open " in t || " us open " in t -> listOf(" us open ", " u s open ")
            " open " in t && " pga " !in t -> listOf(" the open ", " open championship ")
            else -> listOf(t.removePrefix(" the ").let { n -> if (n.startsWith(" ")) n else " $n" })
        }

        val rejects = game.league.rejectWords

        // Candidates, from the whole channel list.
        val cand = channels.filter { ch ->
            if (!FEATURED.containsMatchIn(ch.name)) return@filter false

            // A feed in the Masters PPV category needs no further proof.
            val sold = masters && " masters ppv " in ch.catNorm
            if (!sold) {
                // Outside the Masters PPV category a feed must name this major and mention golf,
                // so a "Featured Groups" feed from another tournament is left out.
                if (needles.none { it in ch.norm }) return@filter false
                // Either the name or the category has to mention golf.
                if (" golf " !in ch.norm && " golf " !in ch.catNorm) return@filter false
            }
            // League reject words apply even to PPV feeds.
            rejects.none { it in ch.norm }
        }

        // Broadcast options alone make no wall.
        if (cand.isEmpty()) return null

        // Matched options that aren't featured feeds become the broadcast tiles.
        val watched = cand.map { it.id }.toHashSet()

        val broadcast = matched
            .filter { it.channel.id !in watched }
            .map { o ->
                // Without a network from the match, it is read from the channel name.
                val name = Text.clean(o.channel.name)
                val net = o.net
                    ?: ROUND.replace(name.substringAfter(" - ", name), "").trim().titleCase()
                WallTile(o.channel, net, name, "$net \u00b7 $name", "BROADCAST", broadcast = true)
            }

        // One featured tile per feed title.
        val featured = cand.distinctBy { ch -> title(ch.name) }.map { ch ->
            val name = title(ch.name)
            // The round subtitle keeps the full cleaned name minus any "(... Round)" part, so two
            // feeds differing only in round still share one title.
            val round = ROUND.replace(Text.clean(ch.name), "")
            WallTile(ch, name, round, "$name \u00b7 ${game.title}",
                "FEATURED", broadcast = false,
                hopperTitle = "$name \u00b7 ${game.title}")
        }

        return Wall(
            kind = WallKind.GOLF,
            gameId = game.id,
            title = game.title,
            subtitle = listOf(game.subtitle, "${featured.size} featured ${if (featured.size == 1) "feed" else "feeds"}")
                .filter { it.isNotEmpty() }.joinToString(" \u00b7 "),
            sections = listOfNotNull(
                broadcast.takeIf { it.isNotEmpty() }?.let {
                    // The broadcast section is left out when every matched option is a featured
                    // feed; the Featured section is always present.
                    WallSection("Broadcast", listOf(WallRow(it)))
                },
                WallSection("Featured", listOf(WallRow(featured))),
            ),
            hint = "OK plays a feed  \u00b7  \u2193 in the player brings the feeds back  \u00b7  holding Play/Pause flips to the last one",
        )
    }

    /**
     * What the feed is called: the featured words from its name, title-cased, or
     * otherwise the cleaned name.
     */
    internal fun title(name: String): String {
        // Only the first featured phrase counts, so "Holes 15 & 16 Featured Groups" is titled
        // "Holes 15 & 16".
        val m = FEATURED.find(name)
        return if (m != null) m.value.titleCase() else Text.clean(name)
    }

    /** Words that [titleCase] keeps in upper case. */
    private val NETWORKS = setOf("CBS", "NBC", "ABC", "ESPN", "BBC", "TNT", "USA", "NZ", "UK", "US", "AU")
    private fun String.titleCase(): String =
        split(' ').joinToString(" ") { w ->
            if (w.uppercase() in NETWORKS) w.uppercase()
            else w.lowercase().replaceFirstChar { it.uppercase() }
        }

    /**
     * Matches a space-led parenthesised round tag in any case, e.g. " (Final Round)".
     */
    private val ROUND = Regex("\\s*\\((first|second|third|fourth|final) round\\)", RegexOption.IGNORE_CASE)
}

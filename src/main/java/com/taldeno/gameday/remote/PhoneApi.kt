/*
 * Answers a phone's requests to the TV: GET routes return JSON views of the current world (home
 * games and walls, channel lists, Continue Watching and search), and POST /play turns a small JSON
 * request into a PhonePlay handed to the play callback. Each request reads world() afresh and
 * looks games, walls, channels and entries up again, so a request naming something that has since
 * gone gets a 409 reason rather than an error. The one state kept between requests is the served
 * map: vodSearch fills it, and a "vod" play request naming a search result only works for refs
 * found there. Malformed requests get 400, unknown routes and missing walls 404, and play outcomes
 * 200 or 409.
 */
package com.taldeno.gameday.remote

import com.taldeno.gameday.GameView
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.hopper.Excitement
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.hopper.SlotKind
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.sports.GolfCards
import com.taldeno.gameday.sports.JustFinished
import com.taldeno.gameday.sports.tennis.CourtFace
import com.taldeno.gameday.ui.startLabel
import com.taldeno.gameday.walls.GameFace
import com.taldeno.gameday.walls.TileFace
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallTile

import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The phone's half of the conversation: read-only views of what the TV has,
 * and a fixed set of things the phone may ask the TV to play.
 */
class PhoneApi(
    private val world: () -> PhoneWorld,
    /** The only way a phone gets anything on screen. */
    private val play: (PhonePlay) -> HopAnswer,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = ZoneId.systemDefault(),
    /** Null when there is no subtitle search; the film title and the subs
     *  state are then left out. */
    private val subs: PhoneSubsApi? = null,
) {

    /**
     * The films the phone has been shown, so that a play request can only name
     * a title it was served. Access-ordered and bounded to [MAX_SERVED].
     */
    private val served = object : LinkedHashMap<String, VodItem>(64, 0.75f, true) {
        // Access order means both lookups and stores move a ref to the newest end; once a put
        // takes the size past 200, the least recently used ref is dropped, so the 201st distinct
        // title evicts the oldest untouched one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VodItem>) = size > MAX_SERVED
    }

    /**
     * Returns null only for a route it doesn't know, leaving the caller to answer it. The query is
     * decoded before the route is checked, so a malformed q gets 400 on every route, walls
     * included.
     */
    fun get(route: String, query: String = ""): PhoneHopperApi.Answer? {
        // A search that didn't decode is refused rather than treated as empty.
        val q = search(query) ?: return bad("That search couldn't be read")
        return when (route) {
            NOW -> ok(now(world()))
            // Any non-empty q switches to search, even one of a single character, which then
            // yields an empty result list because of MIN_QUERY.
            TV -> ok(if (q.isEmpty()) tv(world()) else tvSearch(world(), q))
            VOD -> ok(if (q.isEmpty()) vod(world()) else vodSearch(world(), q))
            else -> {
                if (!route.startsWith(WALL)) return null
                // The wall id is URL-decoded from the path; one that fails to decode, is empty or
                // is longer than MAX_ID gets 400.
                val id = decode(route.removePrefix(WALL))?.takeIf { it.isNotEmpty() && it.length <= MAX_ID }
                    ?: return bad("Which wall?")
                // Read once so the game and its wall are looked up in the same world value.
                val w = world()
                // A missing game and a wall that can't be built both get the same 404 message.
                val gv = gameOf(w, id) ?: return PhoneHopperApi.Answer(404, error(NO_WALL))
                val wall = wallOf(w, gv) ?: return PhoneHopperApi.Answer(404, error(NO_WALL))
                ok(this.wall(w, gv, wall))
            }
        }
    }

    /**
     * Bad input (not this route, not a JSON object, a missing or unreadable field) gets 400 or 404
     * here; anything that was named but is no longer there goes through done and gets 409.
     */
    fun post(route: String, body: String): PhoneHopperApi.Answer {
        if (route != PLAY) return PhoneHopperApi.Answer(404, error("Nothing here"))
        // jsonObject throws when the body parses to an array or a primitive, so a body such as [1]
        // is also refused as not JSON.
        val o = runCatching { JSON.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return bad("That isn't JSON")
        val w = world()
        // text gives null for a missing, non-string or over-long type, which falls to the final
        // branch and gets 400.
        return when (o.text("type")) {
            "game" -> {
                val id = o.text("id") ?: return bad("Which game?")
                // Games are only found among the world's rows, so one dropped from every row reads
                // as gone.
                val gv = gameOf(w, id)
                    ?: return done(HopAnswer.no(GONE_GAME))
                // A game with a wall opens the wall; anything else goes to the player.
                val wall = wallOf(w, gv)
                done(play(if (wall != null) PhonePlay.OpenWall(gv, wall.title) else PhonePlay.Game(gv)))
            }
            "tile" -> {
                // The wall is named by its game's id.
                val id = o.text("wall") ?: return bad("Which wall?")
                val gv = gameOf(w, id)
                    ?: return done(HopAnswer.no(NO_WALL))
                // The feed id must be sent as a JSON string holding a number, matching the string
                // tile() writes for "ch"; a bare JSON number is not a string and gets 400.
                val ch = o.text("ch")?.toLongOrNull() ?: return bad("Which feed?")
                val wall = wallOf(w, gv)
                    ?: return done(HopAnswer.no(NO_WALL))
                // The feed is named by channel id, not by its place on the wall.
                val tile = wall.tileOf(ch)
                    ?: return done(HopAnswer.no(GONE_TILE))
                // The channel id passed on is the tile's own, along with its connecting flag.
                done(play(PhonePlay.Tile(gv, tile.channel.id, tile.connecting)))
            }
            "wall" -> {
                val id = o.text("id") ?: return bad("Which wall?")
                val gv = gameOf(w, id)
                    ?: return done(HopAnswer.no(NO_WALL))
                val wall = wallOf(w, gv)
                    ?: return done(HopAnswer.no(NO_WALL))
                done(play(PhonePlay.OpenWall(gv, wall.title)))
            }
            "channel" -> {
                // Channel ids travel as strings, as channel() writes them; a non-numeric one gets
                // 400.
                val id = o.text("id")?.toLongOrNull() ?: return bad("Which channel?")
                // The list the phone was showing when it was tapped, so the
                // channel plays with that list as its queue.
                val names = o.text("from")
                // An absent from and "search" both give an empty queue, so the channel is then
                // played alone; any other unknown list name gets 400.
                val queue: List<LiveChannel> = when (names) {
                    null -> listOf<LiveChannel>()
                    "fav" -> w.favourites()
                    "recent" -> w.recents()
                    "search" -> listOf()
                    else -> return bad("Which list?")
                }
                // For example, with favourites [3, 7, 9] and id 7, the channel plays at index 1 of
                // the favourites queue; an id not in the list is looked up on its own and played
                // as a one-item queue.
                val inQueue = queue.indexOfFirst { it.id == id }
                val pick = if (inQueue >= 0) PhonePlay.Channel(queue[inQueue], queue, inQueue)
                else {
                    val c = w.channel(id) ?: return done(HopAnswer.no(GONE_CHANNEL))
                    PhonePlay.Channel(c, listOf(c), 0)
                }
                done(play(pick))
            }
            // A search result's `ref` is only honoured if it was served by this
            // instance; a Continue Watching ref is looked up in the list.
            "vod" -> {
                val ref = o.text("ref") ?: return bad("Which title?")
                // Without an action the title's page is opened.
                val action = o.text("action") ?: "page"
                // Continue Watching refs are the entry key behind the cw: prefix that entry()
                // writes, so "cw:m:42" looks for the entry keyed "m:42".
                if (ref.startsWith(CONTINUE)) {
                    val entry = w.continueWatching()
                        .firstOrNull { it.key == ref.removePrefix(CONTINUE) }
                        ?: return done(HopAnswer.no(GONE_CONTINUE))
                    // Resume and play both resume the entry; only page opens the title instead.
                    when (action) {
                        "resume", "play" -> done(play(PhonePlay.Resume(entry)))
                        "page" -> done(play(PhonePlay.Title(entry.item)))
                        else -> bad("Resume or open it?")
                    }
                } else {
                    // The lock is needed even for a read, since in an access-ordered map a lookup
                    // reorders entries while vodSearch may be writing.
                    val item = synchronized(served) { served[ref] }
                        ?: return done(HopAnswer.no(SEARCH_AGAIN))
                    // A show can only be opened as a page; asking to play a show gets 400.
                    when {
                        action == "page" -> done(play(PhonePlay.Title(item)))
                        // A film played straight from search starts from the beginning.
                        action == "play" && item.kind == VodKind.MOVIE ->
                            done(play(PhonePlay.Resume(
                                WatchEntry(
                                    key = "m:${item.id}", item = item.bare(),
                                    ext = item.ext ?: "mp4",
                                ),
                            )))
                        else -> bad("Open it or play it?")
                    }
                }
            }
            else -> bad("What should your TV play?")
        }
    }

    /**
     * The home screen: games that have a wall first, then the rows, sharing
     * one budget of [MAX_GAMES] and naming each game once.
     */
    fun now(w: PhoneWorld): JsonObject {
        // Games shared by several rows are kept once, at their first occurrence.
        val everything = w.rows.flatMap { it.games }.distinctBy { it.game.id }
        // Every distinct game's wall is built before the cap of MAX_GAMES is applied.
        val walled = everything.mapNotNull { gv -> wallOf(w, gv)?.let { gv to it } }.take(MAX_GAMES)
        // Starts as the walled ids and then doubles as the set of ids already shown, since add
        // returns false for an id already present.
        val inWall = walled.mapTo(HashSet()) { it.first.game.id }
        // What walls leave for rows: with 12 walled games, rows may hold 48 more.
        var budget = MAX_GAMES - walled.size
        // The game id of the playing slot, taken from a key with the game: prefix; any other kind
        // of slot gives null.
        val playingGame = w.playing?.key?.takeIf { it.startsWith(GAME_PREFIX) }
            ?.removePrefix(GAME_PREFIX)
        return buildJsonObject {
            put("walls", buildJsonArray {
                for ((gv, wall) in walled) add(game(gv, w, wall))
            })
            put("rows", buildJsonArray {
                for (row in w.rows) {
                    // Once the budget is spent, later rows are left out entirely.
                    if (budget <= 0) break
                    // Games already shown above or in an earlier row are skipped.
                    val games = row.games.filter { inWall.add(it.game.id) }.take(budget)
                    // A row whose games were all shown already is omitted rather than sent empty.
                    if (games.isEmpty()) continue
                    budget -= games.size
                    add(buildJsonObject {
                        put("title", row.title)
                        put("games", buildJsonArray { for (gv in games) add(game(gv, w, null)) })
                    })
                }
            })
            put("comingUp", buildJsonArray {
                // Only the first MAX_COMING coming-up entries are sent.
                for (cu in w.comingUp().take(MAX_COMING)) add(buildJsonObject {
                    put("wall", cu.wall)
                    put("name", cu.name)
                    put("when", cu.whenText)
                    put("state", cu.state)
                    put("live", cu.live)
                })
            })
            // Opens on the game the TV is playing when it has a wall in this
            // answer, otherwise on the wall last shown.
            val open = playingGame?.takeIf { it in inWall && walled.any { (g, _) -> g.game.id == it } }
                ?: w.wallShown
            put("open", open)
            put("playing", w.playing?.key)
            // Null whenever there is no subtitle search.
            put("film", subs?.filmTitle())
        }
    }

    /**
     * Only walled games get a non-null wall, so a row game's canPlay rests on its streams alone.
     */
    private fun game(gv: GameView, w: PhoneWorld, wall: Wall?): JsonObject {
        val g = gv.game
        val key = Slot.keyOf(SlotKind.GAME, g.id)
        // Non-null only while the TV is playing this game's slot.
        val pl = w.playing?.takeIf { it.key == key }
        val replaying = pl?.replaying == true
        // A game that hasn't started is never hidden; otherwise its score is hidden while the TV
        // replays it or when hideScore asks for it.
        val hide = g.state != GameState.PRE && (replaying || w.hideScore(gv))
        return buildJsonObject {
            put("id", g.id)
            put("key", key)
            // Event cards take their league label from the card header instead of the league.
            put("league", if (g.isEventCard) g.eventCard().header else g.league.short)
            put("state", g.state.name.lowercase())
            put("live", g.state == GameState.LIVE)
            put("status", status(g, replaying, hide))
            put("fav", gv.favorite)
            put("hidden", hide)
            put("playing", pl != null)
            // A wall always makes a game playable; otherwise it needs a stream and must not be a
            // wall card. noStream is set only for a non-wall card with no stream.
            put("canPlay", wall != null || (gv.streams.isNotEmpty() && !g.isWallCard))
            put("noStream", gv.streams.isEmpty() && !g.isWallCard)
            if (g.isEventCard) {
                val card = g.eventCard()
                put("title", card.title)
                put("line", (if (replaying) g.subtitle else card.subtitle).takeIf { it.isNotBlank() })
            } else {
                put("title", g.headline())
                put("teams", buildJsonArray {
                    // Away is always listed before home.
                    for ((team, score) in listOf(g.away to g.awayScore, g.home to g.homeScore)) add(buildJsonObject {
                        put("abbr", team?.abbr ?: "TBD")
                        put("name", team?.short ?: "TBD")
                        // A missing or badly formed team colour is sent as null.
                        put("color", hex(team?.color))
                        // No score before the game starts or while it is hidden;
                        // a started game with no score reads "0".
                        put("score", if (g.state != GameState.PRE && !hide)
                            score?.trim()?.takeIf { it.isNotEmpty() } ?: "0" else null)
                    })
                })
                // The first of these that gives a line wins: a golf leader line, then the break
                // line at the current time, then the networks joined by a middle dot; an empty
                // network list joins to blank and gives null.
                put("line", GolfCards.leaderLine(g, hide)
                    ?: g.breakLine(now(), zone)
                    ?: g.networks.joinToString(" \u00b7 ").takeIf { it.isNotBlank() })
            }
            put("badges", buildJsonArray {
                for (b in Excitement.badges(g, hide)) add(JsonPrimitive(b.label))
            })
            put("wall", wall?.let {
                buildJsonObject {
                    put("kind", it.kind.kicker)
                    put("title", it.title)
                    put("subtitle", it.subtitle)
                }
            } ?: JsonNull)
        }
    }

    /**
     * A replay overrides every state; a live game shows its detail or Live, a finished one its
     * just-finished label, a tournament its first-day text, and anything else its start label
     * relative to today in zone.
     */
    private fun status(g: Game, replaying: Boolean, hide: Boolean): String = when {
        replaying -> "Replay"
        g.state == GameState.LIVE -> g.detail?.takeIf { it.isNotBlank() } ?: "Live"
        g.state == GameState.POST -> JustFinished.label(g, hide)
        g.league.kind == League.Kind.TOURNAMENT -> GolfCards.firstDay(g)
        else -> startLabel(g.start, zone, now().atZone(zone).toLocalDate())
    }

    /**
     * One card's wall, its tiles capped at [MAX_TILES] across all sections.
     */
    fun wall(
        w: PhoneWorld,
        gv: GameView,
        wall: Wall,
    ): JsonObject {
        val key = Slot.keyOf(SlotKind.GAME, gv.game.id)
        val pl = w.playing?.takeIf { it.key == key }
        val hide = pl?.replaying == true || w.hideScore(gv)
        // The feed the TV plays on this wall, used to mark the matching tile.
        val on = pl?.feed
        val now = now()
        // Shared across sections.
        var budget = 60
        return buildJsonObject {
            put("id", gv.game.id)
            put("kind", wall.kind.kicker)
            put("title", wall.title)
            put("subtitle", wall.subtitle)
            put("nudge", wall.nudge)
            put("hidden", hide)
            // Shown open when it was the last wall on screen or the TV is playing its game.
            put("open", w.wallShown == gv.game.id || pl != null)
            put("onTv", pl != null)
            // The channel of the feed the TV is playing on this wall.
            put("playing", pl?.feed?.let { f -> wall.tileOf(f)?.channel?.id?.toString() })
            put("sections", buildJsonArray {
                for (section in wall.sections) {
                    // Sections left after the budget is spent are omitted.
                    if (budget <= 0) break
                    add(buildJsonObject {
                        put("title", section.title)
                        put("grid", section.grid)
                        put("notes", buildJsonArray {
                            for (n in section.notes.take(MAX_NOTES)) add(JsonPrimitive(n))
                        })
                        put("rows", buildJsonArray {
                            for (row in section.rows) {
                                if (budget <= 0) break
                                // The last row sent may be cut short to fit the budget.
                                val tiles = row.tiles.take(budget)
                                budget -= tiles.size
                                add(buildJsonObject {
                                    put("title", row.title)
                                    put("color", row.accent?.let { argb(it) })
                                    put("tiles", buildJsonArray {
                                        for (t in tiles) add(tile(t, w, hide, on, now))
                                    })
                                })
                            }
                        })
                    })
                }
            })
            // Tells the phone the wall has more tiles than any answer sends.
            put("more", wall.all.size > MAX_TILES)
        }
    }

    /**
     * The channel id is written as a string, the form the "tile" play request expects back in ch.
     */
    private fun tile(t: WallTile, w: PhoneWorld, hide: Boolean, on: Long?, now: Instant): JsonObject {
        val face = t.face
        return buildJsonObject {
            put("ch", t.channel.id.toString())
            put("face", face.name.lowercase())
            put("title", t.title)
            put("detail", t.detail)
            put("color", t.accent?.let { argb(it) })
            put("code", t.code)
            put("fav", t.favourite)
            put("broadcast", t.broadcast)
            put("status", t.status)
            // Any of the tile's channels counts, not only its main one.
            put("playing", on != null &&
                t.channels.any { it.id == on })
            when (face) {
                TileFace.COURT -> {
                    // The court face is built from the tile's match with the wall-wide hide flag.
                    val court = CourtFace.of(t.match, t.status, hide, zone)
                    put("court", buildJsonObject {
                        put("badge", court.badge)
                        put("sides", buildJsonArray {
                            for (line in court.lines) add(buildJsonObject {
                                put("name", line.name)
                                put("country", line.country)
                                put("sets", buildJsonArray {
                                    for (s in line.sets) add(buildJsonObject {
                                        put("g", s.games)
                                        put("won", s.won)
                                        put("cur", s.current)
                                    })
                                })
                            })
                        })
                    })
                }
                // A game tile without a view gets no game object.
                TileFace.GAME -> t.view?.let { tv ->
                    val th = tv.game.state != GameState.PRE && w.hideScore(tv)
                    val gf = GameFace.of(tv.game, th, t.pulse, now)
                    put("game", buildJsonObject {
                        put("title", GameFace.title(tv.game))
                        // The face's clock is used when there is one; otherwise a game not yet
                        // started shows its start label, and a started one its non-blank detail or
                        // null.
                        put("clock", gf.clock
                            ?: if (tv.game.state == GameState.PRE) status(tv.game, false, th)
                            else tv.game.detail?.takeIf { it.isNotBlank() })
                        put("hidden", th)
                        put("lines", buildJsonArray {
                            for (l in gf.lines) add(buildJsonObject {
                                put("name", l.name)
                                put("color", hex(l.team?.color))
                                put("score", l.score)
                                put("ball", l.ball)
                                put("scored", l.scored)
                            })
                        })
                        put("badges", buildJsonArray {
                            for (b in gf.badges) add(JsonPrimitive(b.label))
                        })
                        // The scoring team's colour, or a fallback when it has none.
                        put("goal", gf.goal?.let { hex(it.team?.color) ?: "#D4FF3A" })
                    })
                }
                // Feed tiles carry only the common fields.
                TileFace.FEED -> Unit
            }
        }
    }

    /**
     * The TV's channel lists: favourites, numbered, and recents.
     */
    fun tv(w: PhoneWorld): JsonObject {
        // The channel id the TV plays, or null when it plays something else.
        val on = playingChannel(w)
        return buildJsonObject {
            put("favourites", buildJsonArray {
                // Favourites are numbered from 1 in list order, up to MAX_FAVOURITES.
                for ((i, c) in w.favourites().take(MAX_FAVOURITES).withIndex()) add(channel(c, w, on, i + 1))
            })
            put("recent", buildJsonArray {
                for (c in w.recents().take(MAX_RECENT)) add(channel(c, w, on))
            })
            put("playing", w.playing?.key)
        }
    }

    fun tvSearch(w: PhoneWorld, q: String): JsonObject {
        val on = playingChannel(w)
        // Queries shorter than MIN_QUERY skip the search and return no results.
        val hits = if (q.length < MIN_QUERY) emptyList() else w.searchChannels(q).take(MAX_FOUND_CHANNELS)
        return buildJsonObject {
            // Echoed so the phone can tell which search an answer belongs to.
            put("query", q)
            put("results", buildJsonArray { for (c in hits) add(channel(c, w, on)) })
        }
    }

    /**
     * A key of "channel:42" gives 42; a non-channel key or a non-numeric rest gives null.
     */
    private fun playingChannel(w: PhoneWorld): Long? =
        w.playing?.key?.takeIf { it.startsWith(CHANNEL_PREFIX) }?.removePrefix(CHANNEL_PREFIX)?.toLongOrNull()

    /**
     * Recents and search hits have no number, which is sent as JSON null.
     */
    private fun channel(c: LiveChannel, w: PhoneWorld, on: Long?, number: Int? = null) = buildJsonObject {
        put("id", c.id.toString())
        put("name", c.title)
        put("number", number)
        put("now", w.nowOn(c.id))
        put("playing", c.id == on)
    }

    /**
     * Continue Watching, and the subtitle search state when there is one.
     */
    fun vod(w: PhoneWorld) = buildJsonObject {
        // At most MAX_CONTINUE entries, each with a cw: ref that post resolves against the list.
        put("continue", buildJsonArray { for (e in w.continueWatching().take(MAX_CONTINUE)) add(entry(e)) })
        // The subs key is left out entirely when there is no subtitle search.
        subs?.let { put("subs", it.state()) }
    }

    fun vodSearch(w: PhoneWorld, q: String): JsonObject {
        // A null result means the catalogue isn't ready yet; `ready` tells the
        // phone that apart from an empty answer.
        val hits = if (q.length < MIN_QUERY) emptyList() else w.searchVod(q)
        // A short query gives an empty list rather than null, so "a" answers ready with no
        // results.
        val titles = (hits ?: emptyList()).take(MAX_FOUND_TITLES)
        // Each title sent is remembered under the ref sent with it, so a later play request can
        // find it; searching again refreshes its place in the map.
        synchronized(served) { titles.forEach { served[it.refOf()] = it } }
        return buildJsonObject {
            put("query", q)
            put("ready", hits != null)
            put("results", buildJsonArray { for (t in titles) add(title(t)) })
        }
    }

    private fun entry(e: WatchEntry) = buildJsonObject {
        val show = e.item.kind == VodKind.SERIES
        put("ref", CONTINUE + e.key)
        put("kind", if (show) "show" else "movie")
        put("title", e.item.title)
        put("year", e.item.year)
        // A show reads "S2 E5 · Pilot", with "Up next · " before it when the entry is up next; a
        // movie shows whole minutes left, so 5,400,000 ms long at 1,800,000 ms is "60 min left",
        // and under a minute left or an unknown length gives null.
        put("line", if (show) {
            val t = e.episodeTitle?.takeIf { it.isNotBlank() }
            val line = "S${e.season} E${e.episode}" + (t?.let { " \u00b7 $it" } ?: "")
            if (e.upNext) "Up next \u00b7 $line" else line
        } else ((e.durationMs - e.positionMs) / 60000).let { left ->
            if (e.durationMs > 0 && left > 0) "$left min left" else null
        })
        // Rounded to two places: 0.4567 becomes 0.46; up-next entries always report 0.
        put("progress", if (e.upNext) 0.0 else Math.round(e.fraction * 100) / 100.0)
        put("upNext", e.upNext)
    }

    private fun title(item: VodItem) = buildJsonObject {
        put("ref", item.refOf())
        put("kind", if (item.kind == VodKind.SERIES) "show" else "movie")
        put("title", item.title)
        put("year", item.year)
    }

    /**
     * Kind is part of the ref, so a show and a movie with the same id get different refs, such as
     * "show:12" and "movie:12".
     */
    private fun VodItem.refOf(): String =
        (if (kind == VodKind.SERIES) "show:" else "movie:") + id

    /**
     * Scans rows in order and returns the first game with that id.
     */
    private fun gameOf(w: PhoneWorld, id: String): GameView? =
        w.rows.asSequence().flatMap { it.games.asSequence() }.firstOrNull { it.game.id == id }

    /** A wall that fails to build counts as no wall. */
    private fun wallOf(w: PhoneWorld, gv: GameView): Wall? =
        runCatching { w.wall(gv) }.getOrNull()

    private fun now() =
        Instant.ofEpochMilli(clock())

    /**
     * Success answers carry the view object itself as the body.
     */
    private fun ok(o: JsonObject) = PhoneHopperApi.Answer(200, o.toString())
    private fun bad(why: String) = PhoneHopperApi.Answer(400, error(why))

    private fun error(why: String) = buildJsonObject {
        put("ok", false)
        put("error", why)
    }.toString()

    /** The hopper's answer: 200 when it happened, 409 with the reason when not. */
    private fun done(result: HopAnswer): PhoneHopperApi.Answer {
        // The error key is written only when the hopper gives a reason.
        val o = buildJsonObject {
            put("ok", result.ok)
            result.error?.let { put("error", it) }
        }
        return PhoneHopperApi.Answer(if (result.ok) 200 else 409, o.toString())
    }

    /** A string field of at most [MAX_ID] characters, or null. */
    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString && it.content.length <= MAX_ID }?.content

    companion object {
        const val NOW = "/now"
        const val TV = "/tv"
        const val VOD = "/vod"
        const val WALL = "/wall/"

        /** The one route the phone may POST to. */
        const val PLAY = "/play"

        /** Whether [sub] is a route [get] answers. */
        fun isGet(sub: String): Boolean = sub == NOW || sub == TV || sub == VOD ||
            (sub.startsWith(WALL) && sub.length > WALL.length)

        /**
         * The `q` parameter, decoded, trimmed and cut to [MAX_QUERY]. Empty
         * when there is none, null when it doesn't decode.
         */
        fun search(query: String): String? {
            // Only the first q= parameter is read: "q=hello%20world&x=1" gives "hello world", and
            // a query with no q= gives "".
            val part = query.split('&').firstOrNull { it.startsWith("q=") } ?: return ""
            return decode(part.removePrefix("q="))?.trim()?.take(MAX_QUERY)
        }

        private fun decode(s: String): String? = runCatching {
            // Malformed escapes such as "%zz" make the decoder throw, which becomes null; a plus
            // sign decodes to a space.
            URLDecoder.decode(s, Charsets.UTF_8.name())
        }.getOrNull()

        const val MAX_QUERY = 60
        const val SEARCH_AGAIN = "Search for it again on your phone"
        const val GONE_CHANNEL = "Your TV doesn't have that channel any more"
        const val GONE_CONTINUE = "That's not in Continue Watching any more"
        const val GONE_GAME = "That game isn't on your TV any more"
        const val GONE_TILE = "That feed isn't on the wall any more"
        const val NO_WALL = "That wall isn't on your TV any more"

        const val MAX_FAVOURITES = 80
        const val MAX_RECENT = 20
        const val MAX_FOUND_CHANNELS = 80
        const val MIN_QUERY = 2

        const val MAX_GAMES = 60
        const val MAX_TILES = 60
        const val MAX_NOTES = 10

        const val MAX_COMING = 5
        const val MAX_CONTINUE = 20
        const val MAX_FOUND_TITLES = 40
        /**
         * The longest id or field text accepted from the phone.
         */
        private const val MAX_ID = 120

        /** How many served titles are remembered. */
        private const val MAX_SERVED = 200

        /** The routes [post] knows about. */
        val POSTS = setOf(PLAY)
        private const val CHANNEL_PREFIX = "channel:"

        /**
         * Strict parsing: unquoted keys or strings are rejected rather than read loosely.
         */
        private val JSON = Json { isLenient = false }

        private const val CONTINUE = "cw:"
        /**
         * Exactly six hex digits; three-digit colours don't match.
         */
        private val HEX = Regex("[0-9A-Fa-f]{6}")
        private const val GAME_PREFIX = "game:"

        /**
         * " #d4ff3a " becomes "#D4FF3A"; "red" or a missing colour gives null.
         */
        fun hex(color: String?): String? {
            val c = color?.trim()?.removePrefix("#")?.takeIf { HEX.matches(it) } ?: return null
            return "#${c.uppercase()}"
        }

        /**
         * The alpha byte is dropped: 0xFF112233 becomes "#112233".
         */
        fun argb(color: Long): String = "#%06X".format(color and 0xFF_FFFF)
    }
}

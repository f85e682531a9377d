// Stand-in for ESPN's feeds (part of StandIn): site.api.espn.com scoreboards, teams and rankings for every
// sport/league path, sports.core.api.espn.com race events, and the site.web.api.espn.com cricket header with its
// per-series boards. Teams, drivers and players come from data/sports.json; fixtures are built from the clock:
// on the day the stand-in started they sit around that moment (over, under way, to come), other days at fixed
// times; event sports run one event a week. States, clocks and scores follow the time of each request.
package stubs.server

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.HOURS
import java.time.temporal.ChronoUnit.MINUTES
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Espn(dir: File, private val anchor: Instant = Instant.ofEpochSecond(Instant.now().epochSecond / 300 * 300)) {
    /** One scoreboard event and the guide slots it gives the channels in its `nets`. */
    class Ev(val json: Map<String, Any?>, val fixes: List<Fix>, val live: Boolean)
    class Fix(val title: String, val start: Instant, val end: Instant, val nets: List<String>)
    /** Minutes a game lasts, periods and seconds in one, the score range, and the UTC hour of a normal day's first start. */
    private class Sport(val mins: Int, val periods: Int, val periodSecs: Int, val lo: Int, val hi: Int, val hour: Int)

    private val d = Json.parseToJsonElement(File(dir, "sports.json").readText()).jsonObject
    private val zone = ZoneId.systemDefault()
    private val today = anchor.atZone(zone).toLocalDate()

    private fun JsonObject.s(k: String) = this[k]!!.jsonPrimitive.content
    private fun JsonObject.i(k: String) = this[k]!!.jsonPrimitive.int
    private fun JsonObject.strs(k: String) = this[k]!!.jsonArray.map { it.jsonPrimitive.content }
    private fun JsonObject.rows(k: String) = this[k]!!.jsonArray.map { r -> r.jsonArray.map { it.jsonPrimitive.content } }

    /** The league's settings, or those of the first league of the same sport for a path not in the file. */
    private fun cfg(kind: String, path: String): JsonObject? {
        val all = d[kind]?.jsonObject ?: return null
        return (all[path] ?: all.entries.firstOrNull { it.key.substringBefore('/') == path.substringBefore('/') }?.value)?.jsonObject
    }
    private fun kindOf(path: String) = KINDS.firstOrNull { cfg(it, path) != null }

    fun handle(r: Req) {
        val p = r.path.split('/').filter { it.isNotEmpty() }
        val now = Instant.now()
        when {
            p.firstOrNull() == "i" -> r.send(200, png(r.path), "image/png")
            r.host == "site.web.api.espn.com" && r.path == "/apis/v2/scoreboard/header" -> {
                val series = if (r.query["sport"] == "cricket") cricket(now) else emptyList()
                r.json(mapOf("sports" to listOf(mapOf("id" to "200", "name" to "Cricket", "slug" to "cricket", "leagues" to series.map { (c, ev) ->
                    mapOf("id" to c.s("id"), "name" to c.s("name"), "abbreviation" to c.s("class"), "events" to listOf(ev.json["header"]))
                }))), headers = cache(series.map { it.second }))
            }
            r.host == "sports.core.api.espn.com" && p.size == 7 && p[2] == "racing" && p[3] == "leagues" && p[5] == "events" -> {
                val c = cfg("races", "racing/${p[4]}")
                val w = p[6].toLongOrNull()?.minus(c?.i("base") ?: 0)
                // An id counts as an event here only if it equals the league's base plus a week
                // within 520 weeks of the current one; any other id, or a league not in the file,
                // answers 404.
                if (c == null || w == null || Math.abs(w - weekOf(today)) > 520) return r.json(NOT_FOUND, 404)
                r.json(race(c, w, now).json)
            }
            r.host != "site.api.espn.com" || p.size != 7 || p.take(4) != listOf("apis", "site", "v2", "sports") -> r.json(NOT_FOUND, 404)
            p[4] == "cricket" && p[6] == "scoreboard" -> {
                val hit = cricket(now).firstOrNull { it.first.s("id") == p[5] } ?: return r.json(NOT_FOUND, 404)
                r.json(mapOf("leagues" to listOf(mapOf("id" to p[5], "name" to hit.first.s("name"))), "events" to listOf(hit.second.json["board"])),
                    headers = cache(listOf(hit.second)))
            }
            else -> league(r, "${p[4]}/${p[5]}", p[6], now)
        }
    }

    private fun league(r: Req, path: String, what: String, now: Instant) {
        val kind = kindOf(path) ?: return r.json(NOT_FOUND, 404)
        val head = mapOf("id" to "${path.hashCode() and 0xffff}", "name" to path, "abbreviation" to path.substringAfter('/').uppercase(), "slug" to path)
        // teams answers 404 for event sports. rankings is empty except on college team leagues,
        // where every team in the file is ranked in file order with an unchanged previous rank,
        // not ESPN's 25-team poll.
        when (what) {
            "scoreboard" -> {
                // Only eight characters are parsed, so a range gives just its first day, where
                // ESPN returns the whole range. With no readable date, team leagues use the
                // anchor's day and event sports use the current week.
                val date = r.query["dates"]?.let { runCatching { LocalDate.parse(it.take(8), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull() }
                val evs = if (kind == "team") teamDay(path, date ?: today, now) else week(kind, path, weekOf(date ?: LocalDate.now(zone)), now)
                val year = (date ?: today).year
                r.json(mapOf("leagues" to listOf(head + mapOf("season" to mapOf("year" to year, "type" to 2), "calendarType" to if (kind == "team" && !path.startsWith("football/")) "day" else "list",
                        "calendar" to calendar(kind, path, now))),
                    "season" to mapOf("type" to 2, "year" to year), "events" to evs.map { it.json }), headers = cache(evs))
            }
            "teams" -> if (kind != "team") r.json(NOT_FOUND, 404) else r.json(mapOf("sports" to listOf(mapOf("id" to "1", "slug" to path.substringBefore('/'),
                "leagues" to listOf(head + ("teams" to teams(path).map { mapOf("team" to it - "logo" + ("logos" to listOf(mapOf("href" to it["logo"], "width" to 500, "height" to 500)))) }))))))
            "rankings" -> r.json(mapOf("rankings" to if (kind != "team" || "college" !in path) emptyList() else listOf(mapOf("name" to "AP Top 25", "type" to "ap",
                "ranks" to teams(path).mapIndexed { i, t -> mapOf("current" to i + 1, "previous" to i + 1, "team" to t) }))))
            else -> r.json(NOT_FOUND, 404)
        }
    }

    private fun cache(evs: List<Ev>) = mapOf("Cache-Control" to "max-age=${if (evs.any { it.live }) 30 else 300}")

    /** The guide slots of [path]'s fixtures carried by [net] that start in [from, to). "cricket" stands for every series. */
    fun listings(path: String, net: String, from: Instant, to: Instant): List<Provider.Prog> {
        val now = Instant.now()
        val days = generateSequence(from.atZone(zone).toLocalDate().minusDays(1)) { it.plusDays(1) }
            .takeWhile { !it.isAfter(to.atZone(zone).toLocalDate().plusDays(1)) }.toList()
        val evs = if (path == "cricket") cricket(now).map { it.second } else when (val k = kindOf(path)) {
            null -> emptyList()
            "team" -> days.flatMap { teamDay(path, it, now) }
            else -> days.map(::weekOf).distinct().flatMap { week(k, path, it, now) }
        }
        return evs.flatMap { it.fixes }.filter { net in it.nets && it.start >= from && it.start < to }
            .map { Provider.Prog(it.title, it.start, it.end) }
    }

    // ---- team sports -------------------------------------------------------------------------------------------

    private fun teams(path: String): List<Map<String, Any?>> = cfg("team", path)!!.strs("teams").map { row ->
        val (id, abbr, loc, name, color, alt) = row.split('|')
        mapOf("id" to id, "uid" to "s:0~t:$id", "location" to loc, "name" to name.ifEmpty { loc }, "abbreviation" to abbr,
            "displayName" to if (name.isEmpty()) loc else "$loc $name", "shortDisplayName" to name.ifEmpty { loc },
            "color" to color, "alternateColor" to alt, "isActive" to true,
            "logo" to "https://site.api.espn.com/i/teamlogos/${path.substringBefore('/')}/500/${abbr.lowercase()}.png")
    }

    private fun teamDay(path: String, day: LocalDate, now: Instant): List<Ev> {
        val sp = SPORTS[path.substringBefore('/')] ?: SPORTS.getValue("soccer")
        val nets = cfg("team", path)!!.strs("nets")
        val all = teams(path)
        // Pairings are a shuffle seeded by path and day, so a given day always brings the same
        // games, and with an odd team count the last shuffled team sits out.
        val sides = all.shuffled(Random("$path$day".hashCode()))
        // On the anchor's day the first game ended an hour before the anchor, the next two are 40
        // minutes in, and the rest start 90, 200 and 320 minutes later, with a seventh repeating
        // the first. Other days pair starts 150 minutes apart from sp.hour UTC.
        val starts = starts(day, sides.size / 2, sp.mins, sp.hour)
        return starts.mapIndexed { i, start ->
            val (home, away) = sides[2 * i] to sides[2 * i + 1]
            val id = "${4000 + (path.hashCode() and 0xfff)}${day.toEpochDay()}$i"
            val (st, p) = state(start, sp.mins, now)
            val soccer = path.startsWith("soccer/")
            val el = p * sp.periods
            val period = if (st == "pre") 0 else minOf(el.toInt() + 1, sp.periods)
            val left = if (st == "in") ((1 - (el - el.toInt())) * sp.periodSecs).toInt() else 0
            val detail = when {
                st == "pre" -> start.atZone(EASTERN).format(KICKOFF)
                st == "post" -> if (soccer) "FT" else "Final"
                soccer -> "${(p * 90).toInt() + 1}'"
                sp.periodSecs == 0 -> "${if (el - el.toInt() < 0.5) "Top" else "Bot"} ${ord(period)}"
                else -> "%d:%02d - %s".format(left / 60, left % 60, ord(period))
            }
            fun side(t: Map<String, Any?>, where: String): Map<String, Any?> {
                // The final score is lo plus a hash of game id and side, modulo the span. Before
                // the end, the shown score is that final times progress, so a basketball final of
                // 98 shows 49 halfway through.
                val final = sp.lo + h(id, where) % (sp.hi - sp.lo + 1)
                val rank = all.indexOf(t) + 1
                return mapOf("id" to t["id"], "homeAway" to where, "order" to if (where == "home") 0 else 1,
                    "score" to if (st == "post") "$final" else "${(final * p).toInt()}", "team" to t,
                    "curatedRank" to mapOf("current" to if ("college" in path && rank <= 25) rank else 99),
                    "records" to listOf(mapOf("name" to "overall", "summary" to "${h(t["id"]!!, day.year) % 12}-${h(t["id"]!!, 1) % 8}")))
            }
            val situation = if (st == "in" && path.startsWith("football/")) {
                // Possession swaps every four minutes, and the down steps 1 to 4 with each
                // four-minute bucket. The yard line is hashed from game and bucket, in place of
                // ESPN's real drive.
                val bucket = Duration.between(start, now).toMinutes() / 4
                val has = if (bucket % 2 == 0L) home else away
                val yard = h(id, bucket) % 50 + 1
                mapOf("down" to bucket % 4 + 1, "distance" to yard % 10 + 1, "possession" to has["id"], "isRedZone" to (yard <= 20),
                    "downDistanceText" to "${ord((bucket % 4 + 1).toInt())} & ${yard % 10 + 1} at ${(if (has === home) away else home)["abbreviation"]} $yard",
                    "shortDownDistanceText" to "${ord((bucket % 4 + 1).toInt())} & ${yard % 10 + 1}")
            } else null
            val status = mapOf("clock" to left, "displayClock" to "%d:%02d".format(left / 60, left % 60), "period" to period, "type" to type(st, detail, soccer))
            val net = nets[i % nets.size]
            Ev(mapOf("id" to id, "uid" to "s:0~e:$id", "date" to iso(start), "name" to "${away["displayName"]} at ${home["displayName"]}",
                "shortName" to "${away["abbreviation"]} @ ${home["abbreviation"]}", "season" to mapOf("year" to day.year, "type" to 2),
                "competitions" to listOf(mapOf("id" to id, "date" to iso(start), "competitors" to listOf(side(home, "home"), side(away, "away")),
                    "status" to status, "broadcasts" to listOf(mapOf("market" to "national", "names" to listOf(net))), "situation" to situation)),
                "status" to status),
                listOf(Fix("Live: ${home["displayName"]} v ${away["displayName"]}", start, start.plus(sp.mins.toLong(), MINUTES), listOf(net))), st == "in")
        }
    }

    // ---- weekly event sports -----------------------------------------------------------------------------------

    /** Week [w] ends on Sunday SUN0 + w weeks; the week of a date is the one whose Sunday is on or after it. */
    private fun weekOf(day: LocalDate) = Math.floorDiv(DAYS.between(SUN0, day) + 6, 7)
    private fun sunday(w: Long) = SUN0.plusWeeks(w)
    private fun at(day: LocalDate, hm: String) = day.atTime(LocalTime.parse(hm)).toInstant(ZoneOffset.UTC)

    private fun week(kind: String, path: String, w: Long, now: Instant): List<Ev> = listOf(when (kind) {
        "races" -> race(cfg(kind, path)!!, w, now)
        "fights" -> fight(cfg(kind, path)!!, w, now)
        "golf" -> golf(cfg(kind, path)!!, w, now)
        else -> tennis(cfg(kind, path)!!, w, now)
    })

    private fun calendar(kind: String, path: String, now: Instant): List<Any> = when {
        kind == "team" && path.startsWith("football/") -> {
            val tue = today.minusDays(((today.dayOfWeek.value + 5) % 7).toLong())
            listOf(mapOf("label" to "Regular Season", "value" to "2", "startDate" to iso(at(tue.minusWeeks(4), "07:00")),
                "endDate" to iso(at(tue.plusWeeks(9), "06:59")), "entries" to (-4..8).map { k ->
                    val n = Math.floorMod(weekOf(today) + k, 18) + 1
                    mapOf("label" to "Week $n", "alternateLabel" to "Wk $n", "value" to "$n",
                        "startDate" to iso(at(tue.plusWeeks(k.toLong()), "07:00")), "endDate" to iso(at(tue.plusWeeks(k + 1L), "06:59")))
                }))
        }
        kind == "team" -> (-7..21).map { iso(at(today.plusDays(it.toLong()), "07:00")) }
        else -> (-6..10).map { k ->
            val e = week(kind, path, weekOf(today) + k, now).single().json
            mapOf("id" to e["id"], "label" to e["name"], "startDate" to e["date"], "endDate" to e["endDate"],
                "event" to mapOf("\$ref" to "http://sports.core.api.espn.com/v2/sports/${path.replace("/", "/leagues/")}/events/${e["id"]}?lang=en&region=us"))
        }
    }

    private fun race(c: JsonObject, w: Long, now: Instant): Ev {
        val id = c.i("base") + w
        val (name, city, country) = c.rows("events").let { it[Math.floorMod(w, it.size)] }
        val short = name.replace("Grand Prix", "GP")
        val nets = c.strs("nets")
        val sessions = c.rows("sessions").map { (abbr, off, hm, mins) -> Triple(abbr, at(sunday(w).plusDays(off.toLong()), hm), mins.toInt()) }
        val comps = sessions.mapIndexed { k, (abbr, start, mins) ->
            val (st, _) = state(start, mins, now)
            mapOf("id" to "$id$k", "date" to iso(start), "type" to mapOf("id" to "${k + 1}", "abbreviation" to abbr),
                "status" to mapOf("type" to type(st, if (st == "pre") start.atZone(EASTERN).format(KICKOFF) else if (st == "in") "In Progress" else "Final")),
                "competitors" to c.strs("drivers").shuffled(Random(id.toInt() + k)).mapIndexed { o, n ->
                    mapOf("id" to "${h(n) % 9000 + 1000}", "order" to o + 1, "athlete" to mapOf("displayName" to n, "shortName" to initial(n)))
                },
                "broadcasts" to listOf(mapOf("market" to "national", "names" to nets)))
        }
        val first = sessions.first().second
        val end = sessions.last().let { it.second.plus(it.third.toLong(), MINUTES) }
        val st = overall(first, end, now)
        return Ev(mapOf("id" to "$id", "uid" to "s:2000~e:$id", "date" to iso(first), "endDate" to iso(end), "name" to name, "shortName" to short,
            "season" to mapOf("year" to sunday(w).year), "circuit" to mapOf("fullName" to "$city Circuit", "address" to mapOf("city" to city, "country" to country)),
            "competitions" to comps, "status" to mapOf("type" to type(st, if (st == "post") "Final" else ""))),
            sessions.map { (abbr, start, mins) -> Fix("$short ${SESSIONS[abbr] ?: abbr}", start, start.plus(mins.toLong(), MINUTES), nets) }, st == "in")
    }

    private fun fight(c: JsonObject, w: Long, now: Instant): Ev {
        val id = c.i("base") + w
        val fighters = c.strs("fighters")
        val nets = c.strs("nets")
        val (city, country) = c.rows("venues").let { it[Math.floorMod(w, it.size)] }
        var b = 0
        var last = listOf<String>()
        val fixes = ArrayList<Fix>()
        val sections = c.rows("sections")
        // Bouts run back to back, 25 minutes each, with fighters paired down the list shifted by
        // the week; the last bout built names the event.
        val comps = sections.flatMapIndexed { si, (off, hm, count) ->
            val start = at(sunday(w).plusDays(off.toLong()), hm)
            fixes += Fix("${c.s("name")} ${if (si == sections.lastIndex) "Main Card" else "Prelims"}", start, start.plus(count.toLong() * 25, MINUTES), nets)
            (0 until count.toInt()).map { j ->
                val pair = listOf(fighters[Math.floorMod(2 * b + w, fighters.size.toLong()).toInt()], fighters[Math.floorMod(2 * b + 1 + w, fighters.size.toLong()).toInt()])
                last = pair
                val (st, p) = state(start.plus(j * 25L, MINUTES), 25, now)
                mapOf("id" to "$id${b++}", "date" to iso(start), "startDate" to iso(start),
                    "status" to mapOf("period" to if (st == "pre") 0 else minOf((p * 3).toInt() + 1, 3), "clock" to 0,
                        "type" to type(st, when (st) { "pre" -> start.atZone(EASTERN).format(KICKOFF); "in" -> "R${minOf((p * 3).toInt() + 1, 3)}"; else -> "Final" })),
                    "competitors" to pair.mapIndexed { o, n -> mapOf("id" to "${h(n) % 9000 + 1000}", "order" to o + 1, "winner" to (st == "post" && o == h(id, b) % 2),
                        "athlete" to mapOf("displayName" to n, "shortName" to initial(n))) },
                    "broadcasts" to listOf(mapOf("market" to "national", "names" to nets)))
            }
        }
        val name = "${c.s("name")}: ${last[0].substringAfterLast(' ')} vs ${last[1].substringAfterLast(' ')}"
        val st = overall(fixes.first().start, fixes.last().end, now)
        return Ev(mapOf("id" to "$id", "date" to iso(fixes.first().start), "endDate" to iso(fixes.last().end), "name" to name, "shortName" to c.s("name"),
            "venues" to listOf(mapOf("fullName" to "$city Arena", "address" to mapOf("city" to city, "country" to country))),
            "competitions" to comps, "status" to mapOf("type" to type(st, ""))),
            fixes.map { Fix(it.title.replace(c.s("name"), name), it.start, it.end, it.nets) }, st == "in")
    }

    private fun golf(c: JsonObject, w: Long, now: Instant): Ev {
        val id = c.i("base") + w
        val (name, city, country) = c.rows("events").let { it[Math.floorMod(w, it.size)] }
        val nets = c.strs("nets")
        val rounds = (0..3).map { at(sunday(w).minusDays(3L - it), "11:00") }
        val st = overall(rounds.first(), rounds.last().plus(12, HOURS), now)
        val round = rounds.count { it <= now }.coerceAtLeast(1)
        val playing = st == "in" && now < rounds[round - 1].plus(12, HOURS)
        // A player's total adds, for each round, a hashed value from -5 to +3 times that round's
        // progress, so scores drift through the day: a lone +3 halfway through adds 1.5, shown as
        // +1.
        val board = c.strs("players").map { n ->
            n to rounds.mapIndexed { r, s -> state(s, 720, now).second * (h(id, n, r) % 9 - 5) }.sum().toInt()
        }.sortedBy { it.second }
        val comp = mapOf("id" to "$id", "date" to iso(rounds.first()),
            "status" to mapOf("period" to round, "type" to mapOf("state" to st,
                "name" to if (st == "in" && !playing) "STATUS_PLAY_COMPLETE" else type(st, "")["name"],
                "description" to if (st == "in" && !playing) "Round $round - Play Complete" else if (st == "in") "Round $round - In Progress" else type(st, "")["description"])),
            "competitors" to board.mapIndexed { o, (n, t) -> mapOf("id" to "${h(n) % 9000 + 1000}", "order" to o + 1,
                "score" to if (st == "pre") null else if (t == 0) "E" else if (t > 0) "+$t" else "$t",
                "athlete" to mapOf("displayName" to n, "shortName" to initial(n))) },
            "broadcasts" to listOf(mapOf("market" to "national", "names" to nets)))
        return Ev(mapOf("id" to "$id", "name" to name, "shortName" to name, "date" to iso(rounds.first()), "endDate" to iso(rounds.last().plus(12, HOURS)),
            "venues" to listOf(mapOf("fullName" to "$city Golf Club", "address" to mapOf("city" to city, "country" to country))),
            "status" to mapOf("type" to mapOf("state" to st)), "competitions" to listOf(comp)),
            rounds.mapIndexed { r, s -> Fix("Golf: $name Round ${r + 1}", s, s.plus(12, HOURS), nets) }, playing)
    }

    private fun tennis(c: JsonObject, w: Long, now: Instant): Ev {
        val id = c.i("base") + w
        val (name, place) = c.rows("events").let { it[Math.floorMod(w, it.size)] }
        val nets = c.strs("nets")
        val players = c.strs("players").map { it.split('|') }
        val fixes = ArrayList<Fix>()
        var live = false
        val matches = (0..6).flatMap { k ->
            val day = sunday(w).minusDays(6L - k)
            val round = ROUNDS[k]
            val starts = starts(day, listOf(4, 4, 4, 4, 4, 2, 1)[k], 100, 10)
            fixes += Fix("Tennis: $name ${ROUND_NAMES[round]}", starts.first(), starts.last().plus(100, MINUTES), nets)
            starts.mapIndexed { m, start ->
                val a = (2 * m + k) % players.size
                val pair = listOf(players[a], players[(a + 1 + k % 7) % players.size])
                val mid = "$id$k$m"
                val (st, p) = state(start, 100, now)
                live = live || st == "in"
                // A finished match has two or three hashed sets, and a running one has progress
                // times three. The set in play shows progress within that set times six games.
                val sets = if (st == "post") 2 + h(mid) % 2 else (p * 3).toInt()
                val won = List(sets) { h(mid, it) % 2 }
                mapOf("id" to mid, "date" to iso(start), "timeValid" to true, "type" to mapOf("slug" to c.s("slug")),
                    "round" to mapOf("id" to "$round", "displayName" to ROUND_NAMES[round]), "venue" to mapOf("court" to COURTS[m % COURTS.size]),
                    "status" to mapOf("type" to type(st, if (st == "in") "Set ${sets + 1}" else type(st, "")["description"] as String)),
                    "competitors" to pair.mapIndexed { o, (n, cc) ->
                        mapOf("id" to "${h(n) % 9000 + 1000}", "order" to o + 1, "winner" to (st == "post" && won.count { it == o } * 2 > sets),
                            "possession" to (st == "in" && (Duration.between(start, now).toMinutes() / 5 % 2).toInt() == o),
                            "athlete" to mapOf("displayName" to n, "shortName" to initial(n),
                                "flag" to mapOf("href" to "https://site.api.espn.com/i/flags/500/${cc.lowercase()}.png", "alt" to cc)),
                            "linescores" to won.mapIndexed { s, x -> mapOf("value" to if (x == o) 6.0 else (h(mid, s) % 5).toDouble()) } +
                                if (st == "in") listOf(mapOf("value" to ((p * 3 - sets) * 6).toInt().toDouble())) else emptyList())
                    },
                    "broadcasts" to listOf(mapOf("market" to "national", "names" to nets)))
            }
        }
        return Ev(mapOf("id" to "$id", "name" to name, "shortName" to name, "date" to iso(fixes.first().start), "endDate" to iso(fixes.last().end),
            "major" to false, "venue" to mapOf("displayName" to place), "status" to mapOf("type" to type(overall(fixes.first().start, fixes.last().end, now), "")),
            "groupings" to listOf(mapOf("grouping" to mapOf("slug" to c.s("slug")), "competitions" to matches))), fixes, live)
    }

    // ---- cricket -----------------------------------------------------------------------------------------------

    /** Every series with its one match: its header event under "header", its board event under "board". */
    private fun cricket(now: Instant): List<Pair<JsonObject, Ev>> = d["cricket"]!!.jsonArray.map { it.jsonObject }.map { c ->
        val off = ZoneOffset.ofHours(c.i("offset"))
        val first = today.plusDays(c.i("day").toLong()).atTime(LocalTime.parse(c.s("local"))).toInstant(off)
        val days = c.i("days")
        val len = when (c.s("class")) { "T20" -> 210; "ODI" -> 480; else -> 420 }
        val dayStarts = List(days) { first.plus(it.toLong(), DAYS) }
        val st = overall(first, dayStarts.last().plus(len.toLong(), MINUTES), now)
        val p = dayStarts.sumOf { state(it, len, now).second } / days
        val playing = dayStarts.any { !now.isBefore(it) && now.isBefore(it.plus(len.toLong(), MINUTES)) }
        val dayNo = dayStarts.count { !it.isAfter(now) }
        val teams = c.strs("teams").map { it.split('|') }
        val id = "${c.s("id")}01"
        // A share f of an innings reads as f times 300 runs for f times 10 wickets, at most 9, so
        // 0.5 gives 150/5. The first side bats through the first half of the match's progress and
        // the second through the rest.
        fun runs(f: Double) = "${(f * 300).toInt()}/${minOf(9, (f * 10).toInt())}"
        val scores = listOf(if (p > 0) runs(minOf(p * 2, 1.0)) else "", if (p > 0.5) runs((p - 0.5) * 2) else "")
        val desc = when {
            st == "pre" -> "Match starts at ${c.s("local")} local time"
            st == "post" -> "${teams[0][1]} won by ${h(id) % 120 + 1} runs"
            playing -> if (days > 1) "Day $dayNo - Session ${minOf(3, ((p * days - (dayNo - 1)) * 3).toInt() + 1)}" else "In Progress"
            else -> "Stumps - Day $dayNo"
        }
        val cls = mapOf("internationalClassId" to c.s("intl"), "generalClassCard" to c.s("class"))
        val header = mapOf("id" to id, "uid" to "s:200~e:$id", "date" to iso(first), "title" to c.s("title"),
            "location" to "${c.s("ground")}, ${c.s("city")}", "summary" to desc, "status" to st, "class" to cls,
            "competitors" to teams.mapIndexed { i, (tid, n, abbr, color) ->
                mapOf("id" to tid, "displayName" to n, "abbreviation" to abbr, "logo" to "https://site.api.espn.com/i/teamlogos/cricket/500/$tid.png",
                    "color" to color, "score" to scores[i], "homeAway" to if (i == 0) "home" else "away")
            },
            "fullStatus" to mapOf("presentLocalTime" to now.atOffset(off).format(DateTimeFormatter.ofPattern("HH:mm")), "summary" to desc,
                "type" to mapOf("state" to st, "description" to desc)),
            "notes" to listOf(mapOf("type" to "hoursofplay", "text" to "Day ${maxOf(dayNo, 1)}: ${c.s("local").replace(':', '.')} start, local time"),
                mapOf("type" to "matchdays", "text" to "($days-day match)")))
        val board = mapOf("id" to id, "date" to iso(first), "competitions" to listOf(mapOf("id" to id, "date" to iso(first),
            "description" to c.s("title"), "class" to cls, "status" to mapOf("type" to mapOf("state" to st, "description" to desc)),
            "venue" to mapOf("fullName" to c.s("ground"), "address" to mapOf("city" to c.s("city"), "country" to c.s("country"))),
            "competitors" to teams.mapIndexed { i, (tid, n, abbr, color) ->
                mapOf("homeAway" to if (i == 0) "home" else "away", "score" to scores[i], "team" to mapOf("id" to tid, "displayName" to n,
                    "shortDisplayName" to n, "abbreviation" to abbr, "logo" to "https://site.api.espn.com/i/teamlogos/cricket/500/$tid.png", "color" to color))
            })))
        val nets = c.strs("nets")
        c to Ev(mapOf("header" to header, "board" to board),
            dayStarts.mapIndexed { k, s -> Fix("Cricket: ${teams[0][1]} v ${teams[1][1]}, ${c.s("title")}" + if (days > 1) " - Day ${k + 1}" else "", s, s.plus(len.toLong(), MINUTES), nets) },
            st == "in")
    }

    // ---- shared ------------------------------------------------------------------------------------------------

    /** [n] start times on [day]: around the stand-in's start on its own day, from [hour] UTC on the others. */
    private fun starts(day: LocalDate, n: Int, mins: Int, hour: Int): List<Instant> =
        if (day == today) List(n) { anchor.plus(listOf(-mins - 60L, -40, -40, 90, 200, 320)[it % 6], MINUTES) }
        else List(n) { day.atTime(hour, 0).toInstant(ZoneOffset.UTC).plus(listOf(0L, 0, 150, 150, 300, 300)[it % 6], MINUTES) }

    /** "pre", "in" or "post" for a fixture of [mins] minutes from [start], and how far through it is (0..1). */
    private fun state(start: Instant, mins: Int, now: Instant): Pair<String, Double> {
        val p = Duration.between(start, now).seconds / (mins * 60.0)
        return (if (p < 0) "pre" else if (p < 1) "in" else "post") to p.coerceIn(0.0, 1.0)
    }
    private fun overall(start: Instant, end: Instant, now: Instant) = if (now < start) "pre" else if (now < end) "in" else "post"

    private fun type(st: String, detail: String, soccer: Boolean = false) = mapOf(
        "id" to when (st) { "pre" -> "1"; "in" -> "2"; else -> "3" },
        "name" to when (st) { "pre" -> "STATUS_SCHEDULED"; "in" -> "STATUS_IN_PROGRESS"; else -> if (soccer) "STATUS_FULL_TIME" else "STATUS_FINAL" },
        "state" to st, "completed" to (st == "post"),
        "description" to when (st) { "pre" -> "Scheduled"; "in" -> "In Progress"; else -> "Final" }, "detail" to detail, "shortDetail" to detail)

    private fun h(vararg k: Any) = k.joinToString("|").hashCode() and 0x7fffffff
    private fun initial(n: String) = "${n.first()}. ${n.substringAfter(' ')}"
    private fun ord(n: Int) = "$n" + when { n % 100 in 11..13 -> "th"; n % 10 == 1 -> "st"; n % 10 == 2 -> "nd"; n % 10 == 3 -> "rd"; else -> "th" }
    private fun iso(t: Instant) = ISO.format(t)

    private companion object {
        val KINDS = listOf("team", "races", "fights", "golf", "tennis")
        val SPORTS = mapOf(
            "football" to Sport(195, 4, 900, 10, 38, 23), "basketball" to Sport(150, 4, 720, 88, 124, 23),
            "baseball" to Sport(180, 9, 0, 0, 9, 23), "hockey" to Sport(160, 3, 1200, 0, 6, 23),
            "soccer" to Sport(115, 2, 2700, 0, 4, 15), "australian-football" to Sport(150, 4, 1200, 50, 110, 9),
            "rugby-league" to Sport(110, 2, 2400, 6, 36, 9), "rugby" to Sport(110, 2, 2400, 10, 40, 15),
        )
        val SESSIONS = mapOf("FP1" to "Practice 1", "FP2" to "Practice 2", "FP3" to "Practice 3", "Qual" to "Qualifying", "SS" to "Sprint Qualifying", "SR" to "Sprint", "Race" to "Race")
        val ROUNDS = listOf(1, 1, 2, 2, 5, 6, 7)
        val ROUND_NAMES = mapOf(1 to "Round 1", 2 to "Round 2", 5 to "Quarterfinal", 6 to "Semifinal", 7 to "Final")
        val COURTS = listOf("Centre Court", "Court 1", "Court 2")
        val SUN0: LocalDate = LocalDate.of(2024, 1, 7)
        val EASTERN: ZoneId = ZoneId.of("America/New_York")
        val KICKOFF: DateTimeFormatter = DateTimeFormatter.ofPattern("M/d - h:mm a z", java.util.Locale.US)
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC)
        val NOT_FOUND = mapOf("code" to 404, "message" to "Failed to get league")
    }
}

private operator fun <T> List<T>.component6() = this[5]

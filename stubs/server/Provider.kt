// Stand-in for the viewer's Xtream-style IPTV panel (part of StandIn): player_api.php with its actions, get.php M3U,
// xmltv.php, and the live / HLS / movie / series / timeshift stream paths with range reads. Made-up
// line-up from data/provider.json; guide slots come from the clock, and sports channels list the fixtures that
// Espn gives their network.
package stubs.server

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class Provider(dir: File) {
    @Serializable class Account(val user: String, val pass: String, val status: String, val days: Int, val connections: Int)
    @Serializable class Channel(val id: Long, val name: String, val epg: String? = null, val archive: Int = 0,
                                val net: String? = null, val leagues: List<String> = emptyList(), val ua: String? = null)
    @Serializable class LiveCat(val id: String, val name: String, val channels: List<Channel>)
    @Serializable class Vod(val id: Long, val name: String, val ext: String, val days: Int = 0, val rating: String = "",
                            val plot: String = "", val cast: String = "", val director: String = "", val genre: String = "",
                            val date: String = "", val secs: Long = 0, val tmdb: String = "",
                            val seasons: List<List<String>> = emptyList())
    @Serializable class VodCat(val id: String, val name: String, val items: List<Vod>)
    @Serializable class Data(val timezone: String, val accounts: List<Account>, val shows: List<String>,
                             val live: List<LiveCat>, val movies: List<VodCat>, val series: List<VodCat>)
    class Prog(val title: String, val start: Instant, val end: Instant)

    private val d = Json.decodeFromString(Data.serializer(), File(dir, "provider.json").readText())
    private val zone = ZoneId.of(d.timezone)
    /**
     * Every stream, whichever channel, movie or episode it names, gets one of these three sample
     * files, picked only by extension. A real panel serves each stream's own content.
     */
    private val media = listOf("ts", "mp4", "mkv").associateWith { File(dir, "sample.$it").readBytes() }
    private val born = Instant.now().truncatedTo(ChronoUnit.DAYS)
    lateinit var sports: Espn

    private val channels = d.live.flatMap { c -> c.channels.map { c to it } }
    private fun channel(id: Long?) = channels.firstOrNull { it.second.id == id && !it.second.name.startsWith("#") }?.second
    private fun movie(id: Long?) = d.movies.flatMap { it.items }.firstOrNull { it.id == id }
    private fun series(id: Long?) = d.series.flatMap { it.items }.firstOrNull { it.id == id }
    private fun episodes(s: Vod) = s.seasons.flatMapIndexed { i, titles ->
        titles.mapIndexed { n, t -> Triple(s.id * 100 + (i + 1) * 10 + n + 1, i + 1, n + 1) to t }
    }
    private fun episode(id: Long?) = d.series.flatMap { it.items }.firstNotNullOfOrNull { s ->
        episodes(s).firstOrNull { it.first.first == id }?.let { s }
    }

    /** The account these credentials sign in to; null for a wrong user or password. */
    fun account(user: String?, pass: String?) = d.accounts.firstOrNull { it.user == user && it.pass == pass }
    private fun expires(a: Account) = born.plus(a.days.toLong(), ChronoUnit.DAYS).epochSecond
    private fun usable(a: Account?) = a != null && a.status == "Active" && expires(a) > Instant.now().epochSecond

    fun handle(r: Req) {
        val p = r.path.split('/').drop(1)
        when {
            r.path == "/player_api.php" -> api(r)
            r.path == "/get.php" -> playlist(r, r.query["username"], r.query["password"], r.query["type"] ?: "m3u", r.query["output"])
            r.path == "/xmltv.php" -> xmltv(r)
            r.path == "/streaming/timeshift.php" -> timeshift(r, r.query["username"], r.query["password"],
                r.query["duration"], r.query["start"], r.query["stream"], r.query["extension"] ?: "ts")
            p.size == 6 && p[0] == "timeshift" -> timeshift(r, p[1], p[2], p[3], p[4], p[5].substringBefore('.'), p[5].substringAfter('.', ""))
            p.size in 4..5 && p[0] in listOf("live", "movie", "series") -> stream(r, p)
            p.size == 2 && p[0] == "images" -> r.send(200, png(p[1]), "image/png")
            else -> r.send(404, "Not Found")
        }
    }

    private fun api(r: Req) {
        val a = account(r.query["username"], r.query["password"])
        val action = r.query["action"]
        if (action == null) return r.json(
            if (a == null) mapOf("user_info" to mapOf("auth" to 0))
            else mapOf("user_info" to userInfo(a), "server_info" to serverInfo(r)),
        )
        if (!usable(a)) return r.send(401, "Unauthorized")
        val cat = r.query["category_id"]
        fun <T> List<T>.inCat(id: (T) -> String) = if (cat == null) this else filter { id(it) == cat }
        when (action) {
            "get_live_categories" -> r.json(d.live.map { mapOf("category_id" to it.id, "category_name" to it.name, "parent_id" to 0) })
            "get_vod_categories" -> r.json(d.movies.map { mapOf("category_id" to it.id, "category_name" to it.name, "parent_id" to 0) })
            "get_series_categories" -> r.json(d.series.map { mapOf("category_id" to it.id, "category_name" to it.name, "parent_id" to 0) })
            "get_live_streams" -> r.json(channels.inCat { it.first.id }.mapIndexed { i, (c, ch) ->
                mapOf("num" to i + 1, "name" to ch.name, "stream_type" to "live", "stream_id" to ch.id,
                    "stream_icon" to "${r.base}/images/live-${ch.id}.png", "epg_channel_id" to ch.epg,
                    "added" to born.epochSecond.toString(), "category_id" to c.id, "custom_sid" to "",
                    "tv_archive" to if (ch.archive > 0) 1 else 0, "direct_source" to "", "tv_archive_duration" to ch.archive.toString())
            })
            "get_vod_streams" -> r.json(d.movies.flatMap { c -> c.items.map { c to it } }.inCat { it.first.id }.mapIndexed { i, (c, m) ->
                mapOf("num" to i + 1, "name" to m.name, "stream_type" to "movie", "stream_id" to m.id,
                    "stream_icon" to "${r.base}/images/movie-${m.id}.png", "rating" to m.rating, "added" to added(m),
                    "category_id" to c.id, "container_extension" to m.ext, "custom_sid" to "", "direct_source" to "", "tmdb" to m.tmdb)
            })
            "get_series" -> r.json(d.series.flatMap { c -> c.items.map { c to it } }.inCat { it.first.id }.mapIndexed { i, (c, s) ->
                mapOf("num" to i + 1, "name" to s.name, "series_id" to s.id, "cover" to "${r.base}/images/series-${s.id}.png",
                    "plot" to s.plot, "cast" to s.cast, "director" to s.director, "genre" to s.genre, "releaseDate" to s.date,
                    "last_modified" to added(s), "rating" to s.rating, "backdrop_path" to backdrop(r, s),
                    "episode_run_time" to (s.secs / 60).toString(), "category_id" to c.id, "tmdb" to s.tmdb)
            })
            "get_vod_info" -> r.json(movie(r.query["vod_id"]?.toLongOrNull())?.let { m ->
                mapOf("info" to mapOf("name" to m.name, "plot" to m.plot, "cast" to m.cast, "director" to m.director,
                    "genre" to m.genre, "releasedate" to m.date, "duration_secs" to m.secs, "duration" to hms(m.secs),
                    "backdrop_path" to listOf("${r.base}/images/backdrop-${m.id}.png"), "rating" to m.rating,
                    "movie_image" to "${r.base}/images/movie-${m.id}.png", "tmdb_id" to m.tmdb),
                    "movie_data" to mapOf("stream_id" to m.id, "name" to m.name, "added" to added(m), "container_extension" to m.ext))
            } ?: mapOf("info" to emptyList<Any>(), "movie_data" to emptyList<Any>()))
            "get_series_info" -> r.json(series(r.query["series_id"]?.toLongOrNull())?.let { s ->
                mapOf("seasons" to s.seasons.mapIndexed { i, e -> mapOf("season_number" to i + 1, "name" to "Season ${i + 1}", "episode_count" to e.size) },
                    "info" to mapOf("name" to s.name, "cover" to "${r.base}/images/series-${s.id}.png", "plot" to s.plot,
                        "cast" to s.cast, "genre" to s.genre, "releaseDate" to s.date, "backdrop_path" to backdrop(r, s), "rating" to s.rating),
                    "episodes" to episodes(s).groupBy { it.first.second.toString() }.mapValues { (_, eps) ->
                        eps.map { (k, t) ->
                            val (id, season, n) = k
                            mapOf("id" to id.toString(), "episode_num" to n, "season" to season, "container_extension" to s.ext,
                                "title" to "${s.name} - S%02dE%02d - $t".format(season, n), "added" to added(s),
                                "info" to mapOf("plot" to "$t.", "duration_secs" to s.secs, "duration" to hms(s.secs),
                                    "movie_image" to "${r.base}/images/episode-$id.png"))
                        }
                    })
            } ?: mapOf("seasons" to emptyList<Any>(), "info" to emptyList<Any>(), "episodes" to emptyList<Any>()))
            "get_short_epg" -> {
                val ch = channel(r.query["stream_id"]?.toLongOrNull())
                val now = Instant.now()
                val progs = ch?.let { guide(it, now.truncatedTo(ChronoUnit.HOURS).minusSeconds(7200), now.plusSeconds(12 * 3600)) }
                    .orEmpty().filter { it.end > now }.take(r.query["limit"]?.toIntOrNull() ?: 4)
                r.json(mapOf("epg_listings" to progs.mapIndexed { i, g ->
                    mapOf("id" to "${ch!!.id}${g.start.epochSecond}", "epg_id" to "$i", "title" to b64(g.title), "lang" to "en",
                        "start" to wall(g.start), "end" to wall(g.end), "description" to b64("${g.title} on ${ch.name}."),
                        "channel_id" to ch.epg, "start_timestamp" to g.start.epochSecond.toString(), "stop_timestamp" to g.end.epochSecond.toString())
                }))
            }
            else -> r.json(emptyList<Any>())
        }
    }

    /**
     * Here "active_cons" is always "0", and "created_at" is always 400 days before the UTC
     * midnight at which the server started. A real panel reports the live connection count and the
     * account's actual creation time.
     */
    private fun userInfo(a: Account) = mapOf(
        "username" to a.user, "password" to a.pass, "message" to "", "auth" to 1, "status" to a.status,
        "exp_date" to expires(a).toString(), "is_trial" to "0", "active_cons" to "0",
        "created_at" to born.minus(400, ChronoUnit.DAYS).epochSecond.toString(),
        "max_connections" to a.connections.toString(), "allowed_output_formats" to listOf("m3u8", "ts"),
    )

    private fun serverInfo(r: Req): Map<String, Any> {
        val now = Instant.now()
        return mapOf("url" to r.host, "port" to (r.header("Host") ?: "").substringAfterLast(':', "80"), "https_port" to "443",
            "server_protocol" to "http", "rtmp_port" to "1935", "timezone" to d.timezone,
            "timestamp_now" to now.epochSecond, "time_now" to wall(now))
    }

    private fun added(v: Vod) = born.minus(v.days.toLong(), ChronoUnit.DAYS).epochSecond.toString()
    private fun hms(s: Long) = "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    /** Panels send backdrops either as a JSON array or as a python-style list in a string. */
    private fun backdrop(r: Req, v: Vod): Any =
        "${r.base}/images/backdrop-${v.id}.png".let { if (v.id % 2 == 0L) listOf(it) else "['$it']" }
    private fun wall(t: Instant) = t.atZone(zone).format(WALL)
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    /** Hour-long filler slots, with the fixtures Espn puts on this channel's network laid in. */
    fun guide(ch: Channel, from: Instant, to: Instant): List<Prog> {
        val out = ArrayList<Prog>()
        var t = from
        fun fill(until: Instant) {
            while (t < until) {
                val end = minOf(t.truncatedTo(ChronoUnit.HOURS).plusSeconds(3600), until)
                // The programme titles are filler picked from d.shows by epoch hour plus channel
                // id, not taken from any schedule source as a real panel's guide is. For example,
                // hour 480000 on channel 7 with five shows gives index 480007 % 5 = 2.
                out += Prog(d.shows[((t.epochSecond / 3600 + ch.id) % d.shows.size).toInt()], t, end)
                t = end
            }
        }
        val live = ch.net?.let { net -> ch.leagues.flatMap { sports.listings(it, net, from, to) } }.orEmpty()
        for (g in live.sortedBy { it.start }) {
            if (g.start < t) continue
            fill(g.start); out += g; t = g.end
        }
        fill(to)
        return out
    }

    private fun playlist(r: Req, user: String?, pass: String?, type: String, output: String?) {
        if (!usable(account(user, pass))) return r.send(401, "Unauthorized")
        val plus = type == "m3u_plus"
        val auth = "$user/$pass"
        val guide = "${r.base}/xmltv.php?username=$user&password=$pass"
        val sb = StringBuilder(if (plus) "#EXTM3U url-tvg=\"$guide\" x-tvg-url=\"$guide\"\n" else "#EXTM3U\n")
        fun entry(name: String, id: String?, logo: String, group: String, url: String, extra: String = "") {
            sb.append(if (plus) "#EXTINF:-1 tvg-id=\"${id.orEmpty()}\" tvg-name=\"$name\" tvg-logo=\"$logo\" group-title=\"$group\",$name\n"
                      else "#EXTINF:-1,$name\n").append(extra).append(url).append('\n')
        }
        val ext = if (output == "m3u8" || output == "hls") "m3u8" else "ts"
        for ((c, ch) in channels) entry(ch.name, ch.epg, "${r.base}/images/live-${ch.id}.png", c.name,
            "${r.base}/live/$auth/${ch.id}.$ext", ch.ua?.let { "#EXTVLCOPT:http-user-agent=$it\n" }.orEmpty())
        for (c in d.movies) for (m in c.items)
            entry(m.name, null, "${r.base}/images/movie-${m.id}.png", c.name, "${r.base}/movie/$auth/${m.id}.${m.ext}")
        for (c in d.series) for (s in c.items) for ((k, _) in episodes(s))
            entry("${s.name} S%02d E%02d".format(k.second, k.third), null, "${r.base}/images/series-${s.id}.png", c.name,
                "${r.base}/series/$auth/${k.first}.${s.ext}")
        conditional(r, sb.toString(), "audio/x-mpegurl", born)
    }

    private fun xmltv(r: Req) {
        if (!usable(account(r.query["username"], r.query["password"]))) return r.send(401, "Unauthorized")
        val day = Instant.now().truncatedTo(ChronoUnit.DAYS)
        val from = day.minus(1, ChronoUnit.DAYS)
        val to = day.plus(3, ChronoUnit.DAYS)
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"GameDay stand-in\">\n")
        val guided = channels.map { it.second }.filter { it.epg != null }
        for (ch in guided) sb.append("<channel id=\"${ch.epg}\"><display-name>${esc(ch.name)}</display-name></channel>\n")
        for (ch in guided) for (g in guide(ch, from, to))
            sb.append("<programme start=\"${XML.format(g.start)} +0000\" stop=\"${XML.format(g.end)} +0000\" channel=\"${ch.epg}\">")
                .append("<title lang=\"en\">${esc(g.title)}</title><desc>${esc(g.title)} on ${esc(ch.name)}.</desc></programme>\n")
        conditional(r, sb.append("</tv>\n").toString(), "application/xml", day)
    }

    /** 200 with ETag and Last-Modified, or 304 when the client already has this text. */
    private fun conditional(r: Req, text: String, type: String, modified: Instant) {
        val bytes = text.toByteArray()
        val etag = "\"" + sha(bytes).take(16) + "\""
        val lm = DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atOffset(ZoneOffset.UTC))
        val same = r.header("If-None-Match")?.let { it == etag }
            ?: r.header("If-Modified-Since")?.let { runCatching { !DateTimeFormatter.RFC_1123_DATE_TIME.parse(it, Instant::from).isBefore(modified) }.getOrNull() }
            ?: false
        r.send(if (same) 304 else 200, if (same) ByteArray(0) else bytes, type, mapOf("ETag" to etag, "Last-Modified" to lm))
    }

    private fun stream(r: Req, p: List<String>) {
        if (!usable(account(p[1], p[2]))) return r.send(401, "{\"error\":\"Invalid credentials\"}", "application/json")
        val id = p[3].substringBefore('.').toLongOrNull()
        val ext = p.last().substringAfterLast('.')
        when {
            p[0] == "live" && p.size == 5 && channel(id) != null && ext == "ts" -> r.file(media.getValue("ts"), "video/mp2t", "\"live\"")
            p[0] == "live" && p.size == 4 && channel(id) != null && ext == "ts" -> r.send(200, media.getValue("ts"), "video/mp2t")
            p[0] == "live" && p.size == 4 && channel(id) != null && ext == "m3u8" -> {
                // The live playlist always lists three two-second segments numbered from the
                // current epoch second divided by two. Each relative segment URL resolves to the
                // five-part live path, which returns the same sample TS every time, whereas real
                // live segments carry new content.
                val seq = Instant.now().epochSecond / 2
                r.send(200, hls(seq, (seq..seq + 2).map { "$id/$it.ts" }, false), "application/vnd.apple.mpegurl")
            }
            p.size == 4 && p[0] == "movie" && movie(id)?.ext == ext -> vod(r, ext)
            p.size == 4 && p[0] == "series" && episode(id)?.ext == ext -> vod(r, ext)
            else -> r.send(404, "Not Found")
        }
    }

    private fun vod(r: Req, ext: String) =
        r.file(media.getValue(ext), if (ext == "mkv") "video/x-matroska" else "video/mp4", "\"$ext-${media.getValue(ext).size}\"")

    private fun hls(seq: Long, segments: List<String>, ended: Boolean) =
        "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$seq\n" +
            (if (ended) "#EXT-X-PLAYLIST-TYPE:VOD\n" else "") +
            segments.joinToString("") { "#EXTINF:2.0,\n$it\n" } + (if (ended) "#EXT-X-ENDLIST\n" else "")

    /** Catch-up: the channel must keep an archive reaching back to [start] (panel time, yyyy-MM-dd:HH-mm). */
    private fun timeshift(r: Req, user: String?, pass: String?, minutes: String?, start: String?, stream: String?, ext: String) {
        val a = account(user, pass)
        if (!usable(a)) return r.send(401, "Unauthorized")
        val ch = channel(stream?.toLongOrNull())
        val min = minutes?.toIntOrNull()
        val at = runCatching { LocalDateTime.parse(start, START).atZone(zone).toInstant() }.getOrNull()
        val now = Instant.now()
        if (ch == null || ch.archive <= 0 || min == null || min < 1 || at == null ||
            at.isAfter(now) || at.isBefore(now.minus(ch.archive.toLong(), ChronoUnit.DAYS))) return r.send(404, "Not Found")
        when (ext) {
            "ts" -> r.file(media.getValue("ts"), "video/mp2t", "\"ts-${ch.id}-${at.epochSecond}\"")
            "m3u8" -> r.send(200, hls(0, (0 until minOf(min * 30, 180)).map { "${r.base}/live/$user/$pass/${ch.id}/${at.epochSecond / 2 + it}.ts" }, true),
                "application/vnd.apple.mpegurl")
            else -> r.send(404, "Not Found")
        }
    }

    private companion object {
        val WALL: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val START: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")
        val XML: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}

fun sha(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** A small square PNG whose colour comes from [key], for every logo, icon and poster. */
fun png(key: String): ByteArray {
    val img = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
    val rgb = key.hashCode() and 0xFFFFFF
    for (y in 0 until 64) for (x in 0 until 64) img.setRGB(x, y, if ((x / 16 + y / 16) % 2 == 0) rgb else rgb xor 0x303030)
    return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
}

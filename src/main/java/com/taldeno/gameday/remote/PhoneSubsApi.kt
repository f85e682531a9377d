package com.taldeno.gameday.remote

import com.taldeno.gameday.tracks.own.Incoming
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.own.OwnSubsRules
import com.taldeno.gameday.tracks.own.OwnSubsUpload
import com.taldeno.gameday.tracks.own.OwnTiming
import com.taldeno.gameday.tracks.own.SubZip
import com.taldeno.gameday.tracks.own.SubsShelf
import com.taldeno.gameday.tracks.own.SubsTarget

import java.io.IOException
import java.net.URLDecoder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The subtitle routes the phone's page calls: small JSON requests in, the
 * TV's current subtitle state out.
 */
class PhoneSubsApi(private val desk: OwnSubsDesk) {

    fun state(): JsonObject {
        val s = desk.state.value
        val target = s.target
        return buildJsonObject {
            val film = s.film
            if (film == null) put("film", JsonNull) else put("film", buildJsonObject {
                put("title", film.name)
                put("detail", film.detail)
            })
            if (target == null) put("target", JsonNull) else put("target", buildJsonObject {
                put("kind", if (target is SubsTarget.Show) "show" else "film")
                put("title", target.name)
                put("detail", targetDetail(s))
            })
            // The files the page lists: what the open film is using, or, with
            // no film, the open target's files when that target is a film.
            // `playing` says which it is.
            val shown = when {
                s.film != null -> s.files
                target is SubsTarget.Film -> s.targetFiles
                else -> emptyList()
            }
            put("files", buildJsonArray {
                for (f in shown) add(buildJsonObject {
                    put("id", f.id)
                    put("label", f.label); put("lang", f.lang); put("name", f.name); put("cues", f.cues)
                    put("offsetMs", f.offsetMs)
                    put("offset", OwnTiming.short(f.offsetMs))
                    put("timing", OwnTiming.words(f.offsetMs))
                    // Only one file can be on; matching by id marks it among the listed files.
                    put("on", s.on?.id == f.id)
                    // Same for every file in the list: true when they belong to the playing film,
                    // false when they are an idle film target's files.
                    put("playing", s.film != null)
                    // How many other files follow this one's timing.
                    val siblings = desk.followers(f)
                    put("follow", siblings)
                    put("carried", OwnTiming.carried(siblings))
                })
            })
            // The season groups of an open show; empty when the target is a film.
            put("seasons", buildJsonArray {
                if (target is SubsTarget.Show) for (g in SubsShelf.groups(s.targetFiles)) add(buildJsonObject {
                    put("season", g.season); put("lang", g.lang); put("label", g.label)
                    put("episodes", g.episodes)
                })
            })
            put("waiting", buildJsonArray {
                for (w in s.waiting) add(buildJsonObject {
                    put("id", w.id); put("name", w.name); put("label", OwnSubsRules.subtitles(w.lang))
                    put("show", w.show.name)
                    // Each entry is [season, [episode numbers]], seasons in order.
                    put("seasons", buildJsonArray {
                        // toSortedMap orders seasons ascending whatever order the episodes arrive
                        // in.
                        w.show.episodes.groupBy { it.season }.toSortedMap()
                            .forEach { (n, eps) ->
                                add(buildJsonArray {
                                    add(n)
                                    // distinct() keeps an episode listed twice in one season from
                                    // showing twice.
                                    add(JsonArray(eps.map { JsonPrimitive(it.number) }.distinct()))
                                })
                            }
                    })
                })
            })
            // The upload limits and the file types the page may offer.
            put("max", 2 * 1024 * 1024)
            // Matches the 20 MiB in MAX_FORM; MAX_FORM adds 256 KiB for the form's boundaries and
            // headers.
            put("zipMax", 20 * 1024 * 1024)
            put("accept", OwnSubsUpload.EXTENSIONS.plus("zip").joinToString(",") { ".$it" })
        }
    }

    /** The line under the target's name; it names the season when a show has one open. */
    private fun targetDetail(s: OwnSubsDesk.State): String = when {
        // An empty detail would leave a stray separator, so it reads "Playing now" alone.
        s.film != null -> s.film.detail.let { if (it.isEmpty()) "Playing now" else "$it  ·  playing now" }
        s.target is SubsTarget.Show && s.target.season != null ->
            "Season ${s.target.season} open on your TV"
        else -> "Open on your TV"
    }

    /** The name of what is playing, or null with nothing playing. */
    fun filmTitle(): String? = desk.state.value.film?.name

    /**
     * Null tells the caller this route isn't a subtitle GET.
     */
    fun get(route: String): PhoneHopperApi.Answer? = when (route) {
        SUBS -> PhoneHopperApi.Answer(200, state().toString())
        else -> null
    }

    @Throws(IOException::class)
    fun post(route: String, body: ByteArray, headers: Map<String, String>): PhoneHopperApi.Answer {
        // The upload route takes raw bytes for one file or a multipart form;
        // everything else is small JSON.
        if (route == UPLOAD) return upload(body, headers)

        // A body that parses but isn't a JSON object (an array, a bare number) is turned away the
        // same as one that doesn't parse.
        val obj = runCatching {
            JSON.parseToJsonElement(body.decodeToString()) as? JsonObject
        }.getOrNull() ?: return bad("That isn't JSON")

        return when (route) {
            USE -> {
                // Read once before use(); the refusal says "open a film" rather than GONE when
                // nothing is playing.
                val empty = desk.state.value.film == null
                val refusal = when {
                    // Nothing to use subtitles on without a film open.
                    empty -> "Open a film or show on the TV first"
                    // A null id reaches use() as is; a false result is reported as the file being
                    // gone.
                    desk.use(id(obj), OwnSubsDesk.Why.PHONE) -> null
                    else -> GONE
                }
                done(if (refusal == null) 200 else 409, refusal)
            }

            OFFSET -> {
                // Only a bare number counts; a quoted "500" is refused, and so is any step not in
                // STEPS, so one request moves the timing by at most five seconds.
                val by = (obj["by"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
                    ?.takeIf { it in STEPS } ?: return bad("By how much?")
                val refusal = when {
                    // Checked before nudge so an empty TV gets the clearer message instead of
                    // GONE.
                    desk.state.value.film == null -> "Open a film or show on the TV first"
                    desk.nudge(id(obj), by, OwnSubsDesk.Why.PHONE) != null -> null
                    else -> GONE
                }
                done(if (refusal == null) 200 else 409, refusal)
            }

            REMOVE -> {
                val id = id(obj) ?: return bad("Which file?")
                val refusal = if (desk.remove(id, OwnSubsDesk.Why.PHONE)) null else GONE
                done(if (refusal == null) 200 else 409, refusal)
            }

            // Removes a season's subtitles, in one language when one is given.
            REMOVE_SEASON -> {
                val season = int(obj, "season") ?: return bad("Which season?")
                // A missing, non-string or over-long lang becomes null, which removes the season
                // in every language rather than refusing.
                val lang = (obj["lang"] as? JsonPrimitive)?.takeIf { it.isString && it.content.length <= 8 }?.content
                val n = desk.removeSeason(season, lang, OwnSubsDesk.Why.PHONE)
                // Zero removed means nothing matched, answered as a conflict like a vanished file.
                done(if (n > 0) 200 else 409,
                    if (n > 0) null else GONE)
            }

            PLACE -> {
                val id = id(obj) ?: return bad("Which file?")
                val season = int(obj, "season") ?: return bad("Which season?")
                val episode = int(obj, "episode") ?: return bad("Which episode?")
                sent(desk.place(id, season, episode))
            }

            // Drops a file that is still waiting.
            DROP -> {
                // A drop that misses means the file was already placed or sent away, so the page
                // is told to send again.
                val id = id(obj) ?: return bad("Which file?")
                val dropped = desk.drop(id)
                done(if (dropped) 200 else 409,
                    if (dropped) null else "That file isn't waiting any more. Send it again?")
            }

            else -> PhoneHopperApi.Answer(404, buildJsonObject {
                put("ok", false); put("error", "Nothing here")
            }.toString())
        }
    }

    /** A multipart form of files, or one raw file named by [NAME_HEADER]. */
    @Throws(IOException::class)
    private fun upload(body: ByteArray, headers: Map<String, String>): PhoneHopperApi.Answer {
        val type = headers["content-type"]
        val files = if (FormParts.isForm(type)) {
            val parts = FormParts.parse(type, body)
                ?: return bad("Those files didn't arrive whole. Try again.")
            // Modification times ride an optional "modified" part as a JSON
            // array, one per file in order; missing ones count as 0.
            val stamps = parts.firstOrNull { it.field == "modified" && it.fileName == null }
                ?.let { runCatching { JSON.parseToJsonElement(it.bytes.decodeToString()) as JsonArray }.getOrNull() }
                ?.map { (it as? JsonPrimitive)?.longOrNull ?: 0L } ?: emptyList()
            // Stamps pair with file parts by position among file parts only, so the "modified"
            // part and other plain fields don't shift the count. With three files and stamps [10,
            // 20], the third gets 0.
            parts.filter { it.fileName != null }.mapIndexed { i, p ->
                Incoming(p.fileName!!.substringAfterLast('/').substringAfterLast('\\'), p.bytes,
                    stamps.getOrElse(i) { 0L })
            }
        } else {
            // A header that won't percent-decode leaves the name empty rather than failing the
            // upload; the desk then sees a file with no name.
            val name = headers["x-yagi-name"]?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
            listOf(Incoming(name.orEmpty(), body))
        }
        if (files.isEmpty()) return bad("No files came with that.")
        return sent(desk.send(files))
    }

    /** Turns what the desk did into the answer. */
    private fun sent(r: OwnSubsDesk.Sent): PhoneHopperApi.Answer = when (r) {
        is OwnSubsDesk.Sent.Refused -> done(r.code, r.why)
        is OwnSubsDesk.Sent.Done -> done(200, null, r.said, r.lines)
    }

    /**
     * Ids must be strings of at most MAX_ID characters; anything else reads as no id.
     */
    private fun id(json: JsonObject): String? =
        (json["id"] as? JsonPrimitive)?.takeIf { it.isString && it.content.length <= MAX_ID }?.content

    /**
     * Quoted numbers, fractions and values outside 0..999 all read as missing, so the caller
     * answers 400.
     */
    private fun int(json: JsonObject, key: String): Int? =
        (json[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull?.takeIf { it in 0..999 }

    /** Every answer carries the current state again, so the page renders
     *  what the TV now has. */
    private fun done(code: Int, error: String?, said: String? = null, lines: List<String>? = null) =
        PhoneHopperApi.Answer(code, buildJsonObject {
            put("ok", error == null)
            error?.let { put("error", it) }
            said?.let { put("said", it) }
            lines?.let { put("lines", buildJsonArray { for (l in it) add(JsonPrimitive(l)) }) }
            // Each answer nests a full state(), so it reflects the desk after the change just
            // made.
            put("subs", state())
        }.toString())

    private fun bad(why: String) = PhoneHopperApi.Answer(400, buildJsonObject {
        put("ok", false); put("error", why)
    }.toString())

    companion object {
        const val SUBS = "/subs"
        const val USE = "/subs/use"
        const val UPLOAD = "/subs/upload"
        const val OFFSET = "/subs/offset"
        const val REMOVE = "/subs/remove"
        const val REMOVE_SEASON = "/subs/remove-season"
        const val PLACE = "/subs/place"
        const val DROP = "/subs/drop"

        const val GONE = "That subtitle file isn't on your TV any more"

        /** Where a raw upload names itself, percent-encoded. */
        const val NAME_HEADER = "x-yagi-name"

        /** Routes that arrive by POST. */
        val POSTS = setOf(UPLOAD, OFFSET, USE, REMOVE, REMOVE_SEASON, PLACE, DROP)
        /** What a form or zip upload may weigh over the wire. */
        const val MAX_FORM = 20 * 1024 * 1024 + 256 * 1024
        private const val MAX_ID = 40
        val STEPS = setOf(-5000L, -500L, 500L, 5000L)

        /** What an upload may weigh, decided from the headers alone: a form or
         *  a zip gets [MAX_FORM], a single raw file much less. */
        fun maxUpload(headers: Map<String, String>): Int {
            val name = headers[NAME_HEADER]?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
            // This runs before the body is read, so it can only trust the declared type and the
            // claimed name; a zip sent raw still gets the form allowance.
            return if (FormParts.isForm(headers["content-type"]) || SubZip.isZip(name))
                // Matches the single-file "max" the page is told in state().
                MAX_FORM else 2 * 1024 * 1024
        }

        private val JSON = Json { isLenient = false }
    }
}

package com.taldeno.gameday.data

import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.VodNaming
import com.taldeno.gameday.vod.EpisodeNames
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeToSequence
import okhttp3.OkHttpClient

/**
 * Xtream VOD — the movie / series half. Uses the same login ([Creds]) and
 * fetch plumbing ([Http], [ProviderGuard]): category and catalogue listing,
 * movie and series detail lookups, and playable URLs for movies and episodes.
 */
class VodClient(private val creds: Creds, private val http: OkHttpClient) {

    /**
     * Playable URL for a movie: the live stream URL from [Creds.streamUrl]
     * with `/live/` swapped for `/movie/`.
     */
    fun movieUrl(id: Long, ext: String): String =
        creds.streamUrl(id, ext).replace("/live/", "/movie/")

    /**
     * Playable URL for an episode: the live stream URL with `/live/` swapped
     * for `/series/`, keeping the container extension.
     */
    fun episodeUrl(id: Long, ext: String): String =
        creds.streamUrl(id, ext).replace("/live/", "/series/")

    suspend fun categories(kind: VodKind): List<VodCategory> = withContext(Dispatchers.IO) {
        open("&action=get_${kind.api}_categories").use { body ->
            val arr = json.parseToJsonElement(body.readBytes().decodeToString()) as? JsonArray
                ?: emptyList()
            // Non-object entries and categories without category_id are skipped; a missing name
            // becomes an empty string.
            arr.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                VodCategory(id = o.str("category_id") ?: return@mapNotNull null, kind = kind,
                    name = o.str("category_name").orEmpty())
            }
        }
    }

    /**
     * Catalogue rows for one category, streamed from the provider's JSON
     * array and sorted newest first.
     */
    suspend fun items(kind: VodKind, categoryId: String): List<VodItem> = withContext(Dispatchers.IO) {
        // Series use get_series while movies use get_vod_streams; listed picks the matching id key
        // for each.
        val action = if (kind == VodKind.MOVIE) "get_vod_streams" else "get_series"
        open("&action=$action&category_id=$categoryId").use { body ->
            json.decodeToSequence<JsonElement>(body, DecodeSequenceMode.ARRAY_WRAPPED)
                .mapNotNull { (it as? JsonObject)?.let { o -> listed(kind, o, categoryId) } }
                .toList()
                .sortedByDescending { it.added } // newest first
        }
    }

    suspend fun movie(id: Long): MovieDetails = withContext(Dispatchers.IO) {
        val resp = obj("&action=get_vod_info&vod_id=$id")
        val info = resp["info"] as? JsonObject ?: JsonObject(emptyMap())
        val data = resp["movie_data"] as? JsonObject
        // A response with neither movie_data nor a non-empty info object counts as missing; a
        // partial response still yields details with defaults.
        if (data == null && info.isEmpty()) throw NoSuchElementException("movie $id isn't on the provider")
        MovieDetails(
            plot = info.str("plot") ?: info.str("description").orEmpty(),
            cast = info.str("cast") ?: info.str("actors").orEmpty(),
            director = info.str("director").orEmpty(),
            genre = info.str("genre").orEmpty(),
            releaseDate = info.str("releasedate").orEmpty(),
            durationSecs = info.str("duration_secs")?.toLongOrNull() ?: 0L,
            backdrop = firstImage(info["backdrop_path"]),
            rating = info.str("rating")?.toDoubleOrNull()?.takeIf { it > 0 },
            ext = data?.str("container_extension") ?: "mp4",
        )
    }

    suspend fun series(id: Long): SeriesDetails = withContext(Dispatchers.IO) {
        val resp = obj("&action=get_series_info&series_id=$id")
        val info = resp["info"] as? JsonObject ?: JsonObject(emptyMap())
        val seriesName = info.str("name").orEmpty()
        // Season keys that are not integers are dropped; the sorted map keeps seasons in numeric
        // order, so "10" follows "9" rather than "1".
        val seasons = (resp["episodes"] as? JsonObject).orEmpty().mapNotNull { (key, value) ->
            val num = key.toIntOrNull() ?: return@mapNotNull null
            val eps = (value as? JsonArray ?: emptyList()).mapNotNull { it as? JsonObject }
            num to episodes(eps, num, seriesName)
        }.toMap().toSortedMap()
        // Same rule as for movies: only when there are no numbered seasons and info is empty is
        // the series treated as absent.
        if (seasons.isEmpty() && info.isEmpty()) throw NoSuchElementException("series $id isn't on the provider")
        SeriesDetails(
            plot = info.str("plot").orEmpty(),
            cast = info.str("cast").orEmpty(),
            genre = info.str("genre").orEmpty(),
            released = info.str("releaseDate") ?: info.str("release_date").orEmpty(),
            backdrop = firstImage(info["backdrop_path"]),
            rating = info.str("rating")?.toDoubleOrNull()?.takeIf { it > 0 },
            seasons = seasons,
        )
    }

    private fun episodes(eps: List<JsonObject>, season: Int, seriesName: String): List<Episode> {
        // Episodes without an id are unplayable — drop BEFORE numbering so the
        // numbering fallback can't shift and mismatch titles.
        val playable = eps.filter { it.str("id")?.toLongOrNull() != null }
        // Titles are parsed together so indexes in parsed line up one to one with playable;
        // filtering after this call would pair titles with the wrong episodes.
        val parsed = EpisodeNames.readAll(playable.map { it.str("title").orEmpty() }, seriesName)
        return playable.mapIndexed { i, e ->
            val info = e["info"] as? JsonObject
            // Episode number comes from episode_num when positive, else from the parsed title,
            // else from position, so the third playable entry with neither becomes 3.
            val num = e.str("episode_num")?.toIntOrNull()?.takeIf { it > 0 }
                ?: parsed[i].number?.takeIf { it > 0 } ?: (i + 1)
            Episode(
                id = e.str("id")!!.toLong(), // filtered non-null above
                season = e.str("season")?.toIntOrNull() ?: season,
                number = num,
                // parsed title when there is one, else the numbered fallback
                title = parsed[i].title ?: EpisodeNames.fallback(num),
                plot = info?.str("plot").orEmpty(),
                durationSecs = info?.str("duration_secs")?.toLongOrNull() ?: 0L,
                // episode thumb: info.movie_image
                still = info?.str("movie_image")?.takeIf { it.isNotBlank() },
                ext = e.str("container_extension") ?: "mp4",
            )
        }.sortedBy { it.number }
    }

    /**
     * Throws IOException when the body is valid JSON but not an object, so movie and series get no
     * empty result.
     */
    private fun obj(params: String): JsonObject = open(params).use { body ->
        json.parseToJsonElement(body.readBytes().decodeToString()) as? JsonObject
            ?: throw IOException("unexpected response")
    }

    private fun open(params: String): InputStream {
        ProviderGuard.check()
        val resp = http.newCall(Http.request(creds.api(params)).build()).execute()
        // A failed call closes the response before throwing, since the caller never receives the
        // stream to close; the status is recorded with ProviderGuard before the throw.
        if (!resp.isSuccessful) { resp.close(); ProviderGuard.record(resp.code); throw IOException("provider returned HTTP ${resp.code}") }
        // On success the caller owns the stream and must close it; every caller wraps it in use so
        // the response is released even when parsing throws.
        return resp.body!!.byteStream()
    }

    /**
     * Yields null for a missing key, a JSON null, or a nested array or object, so callers fall
     * back to defaults.
     */
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull

    /**
     * Lenient parsing accepts loosely formatted provider JSON, and unknown keys are ignored.
     */
    internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

    companion object {
        /** Parses one catalogue row into a [VodItem], or null when it has no usable id. */
        fun listed(kind: VodKind, o: JsonObject, categoryId: String): VodItem? {
            fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull

            // Trims, treats blank as absent, then truncates to max characters, so a 700-character
            // plot is cut to PLOT_MAX, 600.
            fun JsonObject.text(k: String, max: Int): String? =
                str(k)?.trim()?.takeIf { it.isNotEmpty() }?.take(max)

            val idKey = if (kind == VodKind.MOVIE) "stream_id" else "series_id"
            // Rows whose id is missing or not a number return null, so the caller drops them.
            val id = o.str(idKey)?.toLongOrNull() ?: return null
            return VodItem(kind, id, o.str("name").orEmpty(),
                o.str(if (kind == VodKind.MOVIE) "stream_icon" else "cover")?.takeIf { it.isNotBlank() },
                o.str("rating")?.toDoubleOrNull()?.takeIf { it > 0 },
                (o.str("added") ?: o.str("last_modified"))?.toLongOrNull() ?: 0L,
                categoryId, o.str("container_extension"),
                // series-only display extras taken from the catalogue row;
                // movies take theirs from get_vod_info.
                plot = if (kind == VodKind.SERIES) o.text("plot", PLOT_MAX) else null,
                cast = if (kind == VodKind.SERIES) o.text("cast", CAST_MAX) else null,
                genre = if (kind == VodKind.SERIES) o.text("genre", GENRE_MAX) else null,
                released = if (kind == VodKind.SERIES)
                    o.text("releaseDate", 10) ?: o.text("release_date", 10) else null,
                tmdb = o.str("tmdb")?.trim()?.takeIf { it.isNotEmpty() && it != "0" },
                // backdrop: string OR array on the listing
                backdrop = if (kind == VodKind.SERIES) firstImage(o["backdrop_path"]) else null,
            )
        }

        /**
         * First image URL — `backdrop_path` can be a JSON array OR a
         * python-style `['url']` string depending on provider.
         */
        private fun firstImage(e: JsonElement?): String? = when (e) {
            is JsonArray -> (e.firstOrNull() as? JsonPrimitive)?.contentOrNull
            is JsonPrimitive -> e.contentOrNull?.let { Regex("""https?://[^'"\]\s]+""").find(it)?.value }
            else -> null
        }?.takeIf { it.isNotBlank() }

        private const val PLOT_MAX = 600
        private const val CAST_MAX = 200
        private const val GENRE_MAX = 80

        /**
         * English unless the title contains Hebrew/Arabic script, starts with a
         * language-bucket prefix, or contains a whole word naming a foreign
         * country, language or regional service.
         */
        fun isEnglish(name: String): Boolean =
            !rtlScript.containsMatchIn(name) && // Hebrew/Arabic script: always foreign
            !foreignPrefix.containsMatchIn(name) && // AND nothing titled like a language bucket slipped through
            !foreignWords.containsMatchIn(name)

        /** Hebrew and Arabic script. */
        private val rtlScript = Regex("[\\u0590-\\u06FF]")

        /** A bucket-style leading language prefix. */
        private val foreignPrefix = Regex("^(DE|IT|NL|BE|PT/BR|PT|ES|LA|AF|FR|QC|PL|GR|IL|RU|MT|BG|RO|AL|EX|KU|TR|IN|SO|PK|BN|BR|CN|PH|JP|IR)\\b\\s*-?")

        /** Any whole word naming a foreign country, language or regional service. */
        private val foreignWords = Regex(
            "\\b(GERMANY|FRANCE|ITALY|ESPAÑA|ESPANA|NORDIC|SVENSK|SVENSKA|DANSK|DANSKE|NORSK|NORGE|SUOMI|SUOMEN|" +
                "TURKISH|TURKSIH|GREECE|GREEK|INDIA|INDIAN|HINDI|PERSIAN|KURDISH|HEBREW|ROMANIAN|BULGARIYA|HUNGARY|RUSSAIN|" +
                "AFRICA|SOMALIA|PAKISTAN|PHILIPPINES|CHINA|NETHERLANDS|BELGIUM|VIDEOLAND|LATINO|QUÉBEC|MALTA|ALBANIA|POLSKA|" +
                "ÍSLANDS|JOYN|OSN|MENA|ASIA|ARABIA)\\b",
            RegexOption.IGNORE_CASE
        )

        /**
         * Only the RICK profile uses the word and prefix lists here; every other profile goes
         * through VodNaming.
         */
        fun isEnglish(name: String, profile: NamingProfile): Boolean = when (profile.kind) {
            NamingProfile.Kind.RICK -> isEnglish(name)
            else -> VodNaming.isEnglish(name)
        }
    }
}

package com.taldeno.gameday.data

import com.taldeno.gameday.match.Channel
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.decodeToSequence
import okhttp3.OkHttpClient

/**
 * Minimal Xtream-compatible client:
 *  - [guideSource] for the XMLTV guide
 *  - [liveChannels] for categories + stream list
 */
class XtreamClient(private val creds: Creds, private val http: OkHttpClient) {

    /**
     * Lenient parsing with coerced values lets malformed panel fields fall back to defaults
     * instead of failing the whole list.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /** An XMLTV guide source, or `null` while the credentials are unset. */
    fun guideSource(): GuideSource? =
        if (creds.isSet) HttpGuideSource(creds::xmltvUrl, http) else null

    /** Fetches the category names and the live stream rows. */
    suspend fun liveChannels(): LiveList = withContext(Dispatchers.IO) {
        // Categories are fetched first; the two requests run one after the other on the IO
        // dispatcher.
        val categories = open("&action=get_live_categories").use { parseCategories(it) }
        val rows = open("&action=get_live_streams").use { parseLiveChannels(it) }
        LiveList(categories, rows)
    }

    /** Sports channels derived from the live list by [SportsChannels.derive]. */
    suspend fun sportsChannels(): List<Channel> {
        val all = liveChannels()
        return SportsChannels.derive(all.rows, all.categories)
    }

    /** The current and next listings for a stream (at most two). */
    suspend fun nowNextListings(streamId: Long): List<GuideListing> = withContext(Dispatchers.IO) {
        open("&action=get_short_epg&stream_id=$streamId&limit=2").use {
            parseShortEpg(it.readBytes().decodeToString())
        }
    }

    /**
     * Titles arrive base64-encoded; times come both as text and as epoch timestamps.
     * Listings without a decodable title are skipped.
     */
    fun parseShortEpg(body: String): List<GuideListing> {
        // A body that is not valid JSON, or has no epg_listings array, yields an empty list rather
        // than an error.
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() ?: return emptyList()
        val arr = (root as? JsonObject)?.get("epg_listings") as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val title = o.string("title")
                ?.let { runCatching { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }.getOrNull() }
                ?: return@mapNotNull null
            GuideListing(
                title,
                o.string("start"),
                o.string("end"),
                o.string("start_timestamp")?.toLongOrNull() ?: 0L,
                o.string("stop_timestamp")?.toLongOrNull() ?: 0L,
            )
        }
    }

    /** Takes the field as text whether it is a string or a number. */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.content

    /** Category id → name; categories without an id are skipped, a missing name becomes "". */
    fun parseCategories(input: InputStream): Map<String, String> =
        json.decodeFromStream<List<Category>>(input)
            .mapNotNull { c -> c.id?.let { it to (c.name ?: "") } }
            .toMap()

    @Serializable private data class Category(
        @SerialName("category_id") val id: String? = null,
        @SerialName("category_name") val name: String? = null,
    )

    /**
     * Reads an int that may arrive as a number, a quoted number or a decimal.
     * Null and non-primitive values read as 0.
     */
    private object LooseInt : KSerializer<Int> {
        override val descriptor = PrimitiveSerialDescriptor("XtreamLooseInt", PrimitiveKind.INT)
        override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)
        override fun deserialize(decoder: Decoder): Int {
            // Non-JSON formats have no element tree to inspect, so they get the strict int read
            // with no leniency.
            val dec = decoder as? JsonDecoder ?: return decoder.decodeInt() // non-JSON decoders: plain int
            val el = dec.decodeJsonElement()
            if (el is JsonNull || el !is JsonPrimitive) return 0
            val text = el.content.trim()
            // A decimal such as "7.0" or 7.9 truncates toward zero to 7; text that parses as
            // neither int nor double reads as 0.
            return text.toIntOrNull() ?: text.toDoubleOrNull()?.toInt() ?: 0
        }
    }

    @Serializable private data class Row(
        @SerialName("stream_id") val id: Long = 0,
        val name: String? = null,
        @SerialName("category_id") val categoryId: String? = null,
        @SerialName("stream_icon") val icon: String? = null,
        @SerialName("epg_channel_id") val epg: String? = null,
        // Read leniently. Absent == 0.
        @SerialName("tv_archive") @Serializable(with = LooseInt::class) val archive: Int = 0,
        @SerialName("tv_archive_duration") @Serializable(with = LooseInt::class) val archiveDuration: Int = 0,
    ) {
        // Only trust the day count when the panel says archive is on.
        val archiveDays: Int get() = if (archive == 1 && archiveDuration > 0) archiveDuration else 0
    }

    /**
     * [everyChannel] is invoked for every channel that isn't a group separator, before derivation.
     */
    fun parseSportsChannels(
        input: InputStream,
        cats: Map<String, String>,
        everyChannel: ((LiveChannel) -> Unit)? = null,
    ): List<Channel> {
        val all = parseLiveChannels(input)
        if (everyChannel != null) {
            // Separator rows are still passed to derive; only the callback skips them.
            for (ch in all) if (!SportsChannels.isSeparator(ch.name)) everyChannel(ch)
        }
        return SportsChannels.derive(all, cats)
    }

    /** Full stream list, plus each channel's EPG id. Rows without a name are skipped. */
    fun parseLiveChannels(input: InputStream): List<LiveChannel> {
        // The capacity presizes for a large stream list; a smaller list only leaves spare
        // capacity.
        val out = ArrayList<LiveChannel>(55_000)
        // epg_channel_id repeats across streams; interning shares one string per id.
        val epgIds = HashMap<String, String>()
        // ARRAY_WRAPPED decodes rows one at a time from a top-level array, so the full list is
        // never held as a JSON tree.
        for (row in json.decodeToSequence(input, Row.serializer(), DecodeSequenceMode.ARRAY_WRAPPED)) {
            val n = row.name ?: continue
            // getOrPut stores the first instance seen as both key and value, so later rows with an
            // equal id reuse that instance.
            val epg = row.epg?.takeIf { it.isNotBlank() }?.let { epgIds.getOrPut(it) { it } }
            out += LiveChannel(
                row.id, n, row.categoryId ?: "", row.icon,
                row.epg?.isNotBlank() == true,
                row.archiveDays, epg,
            )
        }
        return out
    }

    /**
     * Credential probe: reads the account response and turns it, or any failure,
     * into a [SignInResult].
     */
    suspend fun checkAccount(): SignInResult = withContext(Dispatchers.IO) {
        try {
            // The timestamp is taken after the body is read, so time checks in the parse use the
            // time the response arrived.
            open("").use { SignInCheck.parse(readCapped(it), Instant.now()) }
        } catch (e: Exception) {
            // Network, HTTP and provider-guard failures all become a sign-in result.
            SignInCheck.fromError(e)
        }
    }

    /** The panel's time zone, read from the account response. */
    suspend fun serverInfo(): ZoneId? = withContext(Dispatchers.IO) {
        open("").use { ServerClock.zone(readCapped(it)) }
    }

    /** Bounded read: stops once [max] bytes or more have been buffered, decodes as UTF-8. */
    private fun readCapped(input: InputStream, max: Int = 262_144): String {
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        // The cap is checked only between reads, so the buffer can exceed max by up to one chunk
        // (8192 bytes) before the loop stops; the rest of the response is left unread.
        while (buf.size() < max) {
            val n = input.read(chunk)
            if (n < 0) break
            buf.write(chunk, 0, n)
        }
        return buf.toString("UTF-8")
    }

    private fun open(params: String): InputStream {
        // Runs before any request, so a guard refusal throws before the network is touched.
        ProviderGuard.check()
        val req = Http.request(creds.api(params)).build()
        val resp = http.newCall(req).execute()
        // The response is closed before throwing because the caller's use block never receives the
        // stream on this path.
        if (!resp.isSuccessful) {
            // Report the failed status to the guard before failing.
            resp.close()
            // The status code stays readable after close, so the guard still sees the failed code.
            ProviderGuard.record(resp.code)
            throw ProviderHttpException(resp.code)
        }
        // On success the response stays open; closing the returned stream through use is what
        // releases the connection.
        return resp.body!!.byteStream()
    }
}

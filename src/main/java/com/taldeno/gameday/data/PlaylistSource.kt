/*
 * Serves live channels and VOD from one IPTV playlist. downloadIfChanged makes a conditional fetch
 * and hands a 200 body to importStaged. importStaged parses it with PlaylistStore into a scratch
 * directory, then moves the tables into listDir and vodDir under the instance lock and clears the
 * three cached URL tables, so the next lookup reloads them. The header's EPG URLs and tvg-shift
 * are saved in prefs, and guideUrls and guideShiftSeconds read them back for the guide source.
 * Live, movie and episode URLs come from tables that are loaded lazily, each at most once per
 * import.
 */
package com.taldeno.gameday.data

import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Live and VOD source backed by one IPTV playlist. [PlaylistStore] imports the file
 * into tables under [listDir] and [vodDir], and this source serves what it kept.
 */
class PlaylistSource constructor(
    private val login: PlaylistLogin,
    private val listDir: File,
    val vodDir: File,
    private val prefs: SharedPreferences,
    private val get: (url: String, etag: String?, modified: String?) -> GuideResponse,
    private val hostOverride: String? = null,
    private val caps: PlaylistStore.Caps = PlaylistStore.Caps(),
) : LiveSource, VodSource {

    // A playlist has no now/next to fetch. The full guide comes from the EPG URLs.
    override fun fullGuide(): GuideSource =
        com.taldeno.gameday.data.PlaylistGuideSource(::guideUrls, ::guideShiftSeconds, get)

    override suspend fun nowNext(id: Long): List<GuideListing> = emptyList()

    /** No timeshift from a playlist. */
    override val catchUp: Boolean get() = false

    override val local: Boolean get() = true

    override val urls: StreamUrls = object : StreamUrls {
        // A null table gives a null URL, and headers fall back to an empty map.
        override fun live(id: Long, alternate: Boolean) = liveTable()?.live(id, alternate)

        override fun headers(id: Long): Map<String, String> =
            liveTable()?.headers(id).orEmpty()
    }

    /** Loads the live URL table ahead of first use. */
    fun warm() { liveTable() }

    /**
     * These are volatile so the unlocked first read in the getters below sees a table that another
     * thread stored under the lock; importStaged resets them to null.
     */
    @Volatile private var live: PlaylistUrls? = null
    @Volatile private var movies: PlaylistUrls? = null
    @Volatile private var episodes: PlaylistUrls? = null

    /**
     * Double-checked loading: the second read under the lock stops two threads loading the same
     * file. If load returns null, the field stays null and the next call tries again.
     */
    private fun liveTable(): PlaylistUrls? =
        live ?: synchronized(this) {
            live ?: PlaylistUrls.load(java.io.File(listDir, "playlist_urls.tsv"), hostOverride).also { live = it }
        }

    private fun movieTable(): PlaylistUrls? =
        movies ?: synchronized(this) {
            movies ?: PlaylistUrls.load(java.io.File(vodDir, "playlist_movie_urls.tsv"), hostOverride).also { movies = it }
        }

    private fun episodeTable(): PlaylistUrls? =
        episodes ?: synchronized(this) {
            episodes ?: PlaylistUrls.load(java.io.File(vodDir, "playlist_episode_urls.tsv"), hostOverride).also { episodes = it }
        }

    /**
     * A 304 with a cached list makes downloadIfChanged return null, so the list is rebuilt from
     * the all-channels cache on disk; if that also fails, the 304 is thrown.
     */
    override suspend fun download(): LiveList =
        downloadIfChanged() ?: withContext(Dispatchers.IO) {
            AllChannelsCache.load(listDir)?.let { LiveList(it.second, it.first) }
        } ?: throw ProviderHttpException(304)

    /**
     * The EPG URLs typed into the login, or else those the playlist header named.
     */
    fun guideUrls(): List<String> {
        val typed = splitUrls(login.epg)
        if (typed.isNotEmpty()) return typed
        // These were joined with newlines at import; blank or non-http entries are dropped here.
        return prefs.getString(EPG_URLS, null).orEmpty().split('\n').map { it.trim() }.filter { isHttp(it) }
    }

    /**
     * The playlist header's tvg-shift in seconds; zero when the login names its own EPG URLs.
     */
    fun guideShiftSeconds(): Long =
        if (splitUrls(login.epg).isNotEmpty()) 0L
        else prefs.getString(TVG_SHIFT, null)?.toDoubleOrNull()?.let { (it * 3600).toLong() } ?: 0L

    override suspend fun downloadIfChanged(): LiveList? = withContext(Dispatchers.IO) {
        // Validators are sent only when a cached list exists, because a 304 is useless without
        // one.
        val cached = AllChannelsCache.savedAt(listDir) > 0L
        val etag = if (cached) prefs.getString(ETAG, null) else null
        val modified = if (cached) prefs.getString(MODIFIED, null) else null

        ProviderGuard.check()
        get(login.url, etag, modified).use { response ->
            ProviderGuard.record(response.code)
            when (response.code) {
                // A 304 with no cache means there is nothing to serve, so it is an error.
                304 -> if (cached) null else throw ProviderHttpException(304)
                200 -> {
                    val body = response.body ?: throw ProviderHttpException(response.code)
                    val result = importStaged(body)
                    // Prefs are written only after importStaged returns. An import that throws
                    // leaves the old validators in place. A missing header stores an empty EPG
                    // list, and a null shift removes the key.
                    prefs.edit()
                        .putString(ETAG, response.etag)
                        .putString(MODIFIED, response.modified)
                        .putString(EPG_URLS, result.header?.epgUrls.orEmpty().joinToString("\n"))
                        .putString(TVG_SHIFT, result.header?.tvgShiftHours?.toString())
                        .apply()
                    result.list
                }
                else -> throw ProviderHttpException(response.code)
            }
        }
    }

    /** Parse into scratch, and replace the live tree only on a clean finish. */
    private fun importStaged(body: java.io.InputStream): PlaylistStore.Result {
        // The scratch directory is wiped first, so leftovers from an interrupted import never mix
        // into this one.
        val scratch = File(listDir, STAGING).apply { deleteRecursively() }
        val stagingList = File(scratch, "list")
        val stagingVod = File(scratch, "")

        return try {
            val result = PlaylistStore(stagingList, stagingVod, caps).import(body)
            // A file with nothing in it is not a playlist.
            if (result.list.rows.isEmpty() && result.movies == 0 && result.episodes == 0) {
                throw NotAPlaylistException()
            }
            // This uses the same lock as the table loaders, so a loader can't read files while
            // they are half moved.
            synchronized(this) {
                listOf("playlist_urls.tsv", CATEGORIES, ALL_CHANNELS).forEach { name -> File(stagingList, name).move(File(listDir, name)) }
                vodDir.mkdirs()
                // Old VOD files are deleted first, so categories missing from the new import don't
                // linger.
                vodDir.listFiles()?.forEach { it.delete() }
                stagingVod.listFiles()?.forEach { it.move(File(vodDir, it.name)) }
                live = null; movies = null; episodes = null   // reads now land on the new tables
            }
            result
        } finally {
            scratch.deleteRecursively()
        }
    }

    /**
     * A staged file that doesn't exist is skipped, which leaves the existing destination file as
     * it is.
     */
    private fun File.move(to: File) {
        if (!exists()) return
        // If the rename fails, the file is copied over the destination and the source is deleted.
        if (!renameTo(to)) { copyTo(to, overwrite = true); delete() }
    }

    override suspend fun categories(kind: VodKind): List<VodCategory> = withContext(Dispatchers.IO) {
        val file = File(vodDir, "vod_${kind.name}_categories.tsv")
        if (!file.exists()) return@withContext emptyList()
        // Each line is "id<TAB>name". The limit of 2 keeps any later tabs inside the name, and
        // lines without a tab are dropped.
        file.readLines().mapNotNull { line ->
            val parts = line.split('\t', limit = 2)
            if (parts.size != 2) null else VodCategory(parts[0], kind, parts[1])
        }
    }

    override suspend fun items(kind: VodKind, categoryId: String): List<VodItem> = withContext(Dispatchers.IO) {
        val file = File(vodDir, "vod_${kind.name}_$categoryId.json")
        if (!file.exists()) return@withContext emptyList()
        json.decodeFromString(ListSerializer(VodItem.serializer()), file.readText())
    }

    override suspend fun movie(id: Long): MovieDetails = withContext(Dispatchers.IO) {
        val table = movieTable()
        // Throws when the table can't be loaded or doesn't hold the id.
        val url = table?.url(id) ?: throw NoSuchElementException("movie $id isn't in the playlist")
        MovieDetails.listedOnly(PlaylistStore.ext(url).ifEmpty { "" })
    }

    override suspend fun series(id: Long): SeriesDetails = withContext(Dispatchers.IO) {
        // Series details are read by a fresh PlaylistStore over the live directories, not from a
        // cached table.
        PlaylistStore(listDir, vodDir, caps).series(id)
    }

    /**
     * Unknown ids give an empty string. ext isn't used here, and neither is it in episodeUrl.
     */
    override fun movieUrl(id: Long, ext: String): String = movieTable()?.url(id).orEmpty()

    override fun episodeUrl(id: Long, ext: String): String = episodeTable()?.url(id).orEmpty()

    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        private const val ALL_CHANNELS = "all_channels.tsv"
        private const val CATEGORIES = "categories.tsv"
        private const val STAGING = "playlist_staging"

        /** Prefs key for the EPG URLs named in the playlist header. */
        const val EPG_URLS = "playlist_epg_urls"
        /** Prefs key for the header's tvg-shift, in hours. */
        const val TVG_SHIFT = "playlist_tvg_shift"

        /** Prefs keys for the conditional fetch. */
        const val ETAG = "playlist_etag"
        const val MODIFIED = "playlist_modified"

        /**
         * Adapts an OkHttp client to the get signature by building a new HttpGuideSource for each
         * call, fixed to that call's url.
         */
        fun httpGet(http: OkHttpClient): (String, String?, String?) -> GuideResponse =
            { url, etag, modified -> HttpGuideSource({ url }, http).fetch(etag, modified) }

        /**
         * The body is kept only on a 200. onClose closes the OkHttp response, so the caller must
         * close the GuideResponse.
         */
        fun headGet(http: OkHttpClient, url: String): (String) -> GuideResponse = { ua ->
            val response = http.newCall(Http.request(url, ua).build()).execute()
            GuideResponse(
                code = response.code,
                body = if (response.code == 200) response.body?.byteStream() else null,
                onClose = { response.close() },
            )
        }

        /** Splits a comma, space or newline separated list into distinct http(s) URLs. */
        fun splitUrls(text: String): List<String> =
            text.split(',', ' ', '\n').map { it.trim() }.filter { isHttp(it) }.distinct()

        private fun isHttp(s: String) = s.startsWith("http://", true) || s.startsWith("https://", true)
    }
}

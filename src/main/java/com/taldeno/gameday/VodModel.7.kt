package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.data.QualityCap
import com.taldeno.gameday.data.VersionPrefs
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.data.VodVersions
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.tracks.Languages
import com.taldeno.gameday.tracks.TrackKey
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.vod.LikelyClues
import com.taldeno.gameday.vod.OvernightSubs
import com.taldeno.gameday.vod.QueueFile
import com.taldeno.gameday.vod.QueueSource
import com.taldeno.gameday.vod.QueueTitle
import com.taldeno.gameday.vod.TranslateIndex
import com.taldeno.gameday.vod.TranslateRows
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Holds the video-on-demand catalogs, the browse history and the subtitle-check queue.
 */
class VodModel(private val prefs: SharedPreferences, private val cacheDir: File) {

    private companion object {
        /**
         * Left deprecated; its value is a preference key.
         */
        @Deprecated("")
        const val MY_LIST = "vod_my_list"

        /** Version picks as stored in prefs, titleKey → copy key. */
        val PICKS_SERIALIZER: KSerializer<Map<String, String>> =
            MapSerializer(String.serializer(), String.serializer())
    }

    /**
     * Unknown keys are ignored so stored JSON with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val _state = MutableStateFlow(VodState())
    private val _browse = MutableStateFlow<Map<VodKind, VodCatalog>>(emptyMap())

    /** Items opened this session, newest first. */
    private val browsed = ArrayList<VodItem>()

    /** Moves an opened item to the front of the browse history, keeping the newest 40. */
    fun opened(item: VodItem) {
        synchronized(browsed) {
            // Removes any earlier entry for the same kind and id, so an item appears at most once.
            browsed.removeAll { it.kind == item.kind && it.id == item.id }
            browsed.add(0, item.bare())
            // Trims from the oldest end; one add can exceed the cap by one at most, so this
            // usually drops a single item.
            while (browsed.size > 40) {
                browsed.removeAt(browsed.size - 1)
            }
        }
    }

    /** The catalog's category name for an id, or null when the kind has no such category. */
    fun categoryName(kind: VodKind, id: String): String? =
        categories(kind).firstOrNull { it.id == id }?.name

    /** The likely-clue strength of a title, resolving its category ids to names. */
    fun clue(title: VodTitle): LikelyClues.Strength =
        LikelyClues.of(title) { id -> categoryName(title.kind, id) }

    /**
     * Every title of a kind worth checking: the newest and top-rated shelves, the
     * genre rows, and the first 40 titles of each of the first 14 visible
     * categories, deduplicated by key.
     */
    fun likelyPool(kind: VodKind): List<VodTitle> {
        val catalog = _browse.value[kind] ?: return emptyList()
        // Takes at most 14 categories of 40 titles each, so those categories add up to 560 titles
        // before deduplication.
        val raw = catalog.newest + catalog.topRated + catalog.genres.flatMap { it.second } +
            visibleCategories(kind).take(14).flatMap { catalog.inCategory(it.id).orEmpty().take(40) }
        val seen = HashSet<String>()
        // HashSet.add returns false for a key already seen, so the first occurrence wins in shelf
        // order.
        return raw.filter { seen.add(it.key) }
    }

    /**
     * The translate row for a kind, built from the cached translate index; null
     * until the kind's catalog is loaded.
     */
    fun translateRow(kind: VodKind): TranslateRows.Row? {
        val catalog = _browse.value[kind] ?: return null
        // Turns the whole index into a map once, so each title lookup below is a map read.
        val verdicts = translateIndex.all().toMap()
        return TranslateRows.build(
            catalog.titles,
            { title -> verdicts[TranslateIndex.key(kind, title.key)]?.let { it.v to it.at } },
            likelyPool(kind),
            this::clue,
        )
    }

    /**
     * The subtitle check's work list: continue-watching entries, my list, the
     * likely rows and the recently browsed items, ordered by [OvernightSubs].
     */
    fun translateQueue(prefs: TrackPrefs): List<QueueTitle> {
        val queue = ArrayList<QueueTitle>()

        fun add(item: VodItem, source: QueueSource, episodeId: Long? = null, ext: String? = null) {
            val title = titleFor(item)
            val copy = title?.copyOf(item) ?: VodVersions.copy(item, null)
            val episode = episodeId?.let { id ->
                seriesNow(item.id)?.seasons?.values?.flatten()?.firstOrNull { it.id == id }
            }
            val season = episode?.season
            val number = episode?.number
            // Queues by episode id alone only when a series episode was asked for but is missing
            // from the loaded details; other series items with no episode go through the file
            // lookup.
            val file = if (item.kind == VodKind.SERIES && episodeId != null && episode == null) {
                // Episode not in the loaded details: queue it by id alone.
                QueueFile("e:$episodeId", episodeId, ext, copy.lang.key, copy.quality.name, copy.variant)
            } else {
                // Returns from add without queueing anything when no file exists for the chosen
                // copy.
                val found = versions.fileNow(copy, season, number) ?: return
                QueueFile(
                    found.key, found.episode?.id ?: item.id, found.ext,
                    copy.lang.key, copy.quality.name, copy.variant,
                )
            }
            // Alternatives are built only for titles offering a choice, and for a series only once
            // its episode was found in the details, since the file lookup needs season and number.
            val alternatives = if (title != null && title.hasChoice && (item.kind != VodKind.SERIES || episode != null)) {
                // At most five alternative copies are tried; any without a file are dropped, so
                // fewer than five may remain.
                versions.order(title, copy).take(5).mapNotNull { alt ->
                    versions.fileNow(alt, season, number)?.let { f ->
                        QueueFile(
                            f.key, f.episode?.id ?: alt.item.id, f.ext,
                            alt.lang.key, alt.quality.name, alt.variant,
                        )
                    }
                }
            } else {
                emptyList()
            }
            // The title's own audio track pick wins; the saved audio language, reduced to its
            // base, is the fallback, and null means neither is set.
            val audio = trackPick(item)?.audio?.let { TrackKey.lang(it) }
                ?: prefs.audioLanguage?.let { Languages.base(it) }
            queue.add(
                QueueTitle(item.kind, title?.key ?: "id:${item.id}", item.title, source, file, alternatives, audio),
            )
        }

        // The episode to check for a series: the one in progress, else the first.
        fun episodeOf(item: VodItem): Long? {
            // Returns null when the series details are not loaded, and callers then skip the
            // series item.
            val details = seriesNow(item.id) ?: return null
            // An episode in progress wins over the first listed episode.
            seriesProgress(item.id)?.episodeId?.let { return it }
            return details.seasons.values.flatten().firstOrNull()?.id
        }

        for (kind in VodKind.entries) {
            for (entry in continueWatching(kind)) {
                add(entry.item, QueueSource.CONTINUE, entry.episodeId, entry.ext)
            }
        }
        // Series items with no resolvable episode are skipped through continue, while movies are
        // always passed to add.
        for (item in _state.value.myList) {
            if (item.kind == VodKind.MOVIE) add(item, QueueSource.MY_LIST)
            else add(item, QueueSource.MY_LIST, episodeOf(item) ?: continue)
        }
        for (kind in VodKind.entries) {
            val likely = translateRow(kind)?.likely.orEmpty()
            // A title may appear in both lists; nothing here removes the repeats, so duplicates
            // reach the ordering.
            for (title in likely + likelyPool(kind)) {
                val item = pick(title).item
                if (kind == VodKind.MOVIE) add(item, QueueSource.ROWS)
                else add(item, QueueSource.ROWS, episodeOf(item) ?: continue)
            }
        }
        // Copies the history under its lock so the loop does not hold the lock while calling add.
        val recent = synchronized(browsed) { browsed.toList() }
        for (item in recent) {
            if (item.kind == VodKind.MOVIE) add(item, QueueSource.BROWSED)
            else add(item, QueueSource.BROWSED, episodeOf(item) ?: continue)
        }
        return OvernightSubs.order(queue) { q ->
            translateIndex.get(TranslateIndex.key(q.kind, q.titleKey)) != null
        }
    }

    /** Merges the fresh queue with the saved one, writes it back and logs the count per source. */
    fun saveTranslateQueue(prefs: TrackPrefs) {
        // A failure anywhere while building the fresh queue skips the whole save, so the saved
        // file is left untouched rather than replaced by a partial list.
        val fresh = runCatching { translateQueue(prefs) }.getOrNull() ?: return
        val file = File(cacheDir, "translate_queue.json")
        // A missing, unreadable or malformed queue file counts as an empty saved queue, so the
        // first run writes the fresh list alone.
        val saved = runCatching {
            json.decodeFromString(ListSerializer(QueueTitle.serializer()), file.readText())
        }.getOrDefault(emptyList())
        // Fresh entries come before saved ones in the list handed to the ordering, and both are
        // checked against the same translate index.
        val merged = OvernightSubs.order(fresh + saved) { q ->
            translateIndex.get(TranslateIndex.key(q.kind, q.titleKey)) != null
        }
        // A failed write is ignored; the count is still logged from the merged list held in
        // memory.
        runCatching {
            file.writeText(json.encodeToString(ListSerializer(QueueTitle.serializer()), merged))
        }
        YagiLog.i(
            "YagiVod",
            "subtitle check queue: ${merged.size} titles (" +
                merged.groupingBy { it.source }.eachCount().entries
                    .joinToString { "${it.key.name.lowercase(Locale.ROOT)} ${it.value}" } + ")",
        )
    }

    private fun loadVersionPrefs(): VersionPrefs {
        // An empty or missing setting splits to blank parts, which are filtered out and leave an
        // empty country list.
        val countries = prefs.getString("tv_countries", "").orEmpty()
            .split(",").filter { it.isNotBlank() }
        val language = prefs.getString("vod_language", null)
            ?: VersionPrefs.languageFor(countries)
        // Optional second-choice language, unset by default.
        val language2 = prefs.getString("vod_language2", null)
        // An unknown stored quality name falls back to BEST as a missing one does.
        val quality = prefs.getString("vod_quality", null)
            ?.let { stored -> QualityCap.entries.find { it.name == stored } }
            ?: QualityCap.BEST
        return VersionPrefs(language, language2, quality)
    }

    /** The stored per-title version picks, titleKey → copy key; empty when missing or unreadable. */
    private fun loadPicks(): Map<String, String> =
        prefs.getString("vod_version_picks", null)
            ?.let { stored -> runCatching { json.decodeFromString(PICKS_SERIALIZER, stored) }.getOrNull() }
            ?: emptyMap()
}

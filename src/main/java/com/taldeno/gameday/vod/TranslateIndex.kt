package com.taldeno.gameday.vod

import com.taldeno.gameday.data.VodKind
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Persistent store of per-title translate verdicts, keyed by kind and title
 * key. Kept in insertion order and capped at [cap] entries, dropping the
 * oldest first. Loaded lazily from [file] and written back after every change.
 */
class TranslateIndex(
    private val file: File?,
    private val cap: Int = CAP,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val map = LinkedHashMap<String, TitleVerdict>()

    @Volatile
    private var loaded = false

    /** Bumped on load and on every record that changes a verdict. */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version

    fun load() {
        // Unsynchronized fast path; loaded is volatile, so a true read means the map was filled
        // before it was set.
        if (loaded) return
        synchronized(map) {
            if (loaded) return
            val f = file
            if (f != null && f.exists()) {
                runCatching { JSON.decodeFromString(SERIALIZER, f.readText()) }
                    .getOrNull()
                    // Restored entries never replace anything already in memory.
                    ?.forEach { (k, v) -> map.putIfAbsent(k, v) }
            }
            loaded = true
        }
        // Bumped even when another caller already loaded, so an extra version step can occur.
        _version.value += 1
    }

    fun get(key: String): TitleVerdict? = synchronized(map) { map[key] }

    /** The plain verdict for a title, without the rest of the record. */
    fun verdict(kind: VodKind, titleKey: String): Verdict? =
        get(key(kind, titleKey))?.v

    /** Newest first, for the Settings inspector. */
    fun all(): List<Pair<String, TitleVerdict>> =
        synchronized(map) { map.entries.map { it.key to it.value } }
            .sortedByDescending { it.second.at }

    /**
     * Records a verdict, merged with any stored one. Returns whether the
     * stored verdict changed; an unchanged verdict writes nothing.
     */
    fun record(kind: VodKind, titleKey: String, v: Verdict, by: String): Boolean {
        load()
        val k = key(kind, titleKey)
        val snapshot = synchronized(map) {
            val merged = merge(kind, map[k]?.v, v)
            // Returning from inside synchronized leaves the map untouched and skips the bump and
            // the save.
            if (map[k]?.v == merged) return false
            // Remove before put so the entry moves to the end of insertion order; a plain put
            // would keep its old position and it could be evicted as oldest.
            map.remove(k)
            map[k] = TitleVerdict(merged, now(), by)
            // Keys iterate oldest first, so eviction drops the least recently changed verdicts. A
            // cap of 0 or less leaves the map empty.
            while (map.size > cap) map.remove(map.keys.first())
            // The copy is written outside the lock, so slow file I/O does not block readers.
            LinkedHashMap(map)
        }
        _version.value += 1
        save(snapshot)
        return true
    }

    /** Writes the snapshot to [file]; failures are ignored. */
    private fun save(snapshot: Map<String, TitleVerdict>) {
        val f = file ?: return
        runCatching {
            // Same-directory temp so the rename stays on one volume.
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeText(JSON.encodeToString(SERIALIZER, snapshot))
            // renameTo cannot overwrite: fall back to delete-then-rename.
            if (!tmp.renameTo(f)) {
                // Between delete and rename the file is briefly absent; a crash there loses it
                // until the next save.
                f.delete()
                tmp.renameTo(f)
            }
        }
    }

    /** One-line totals for the Settings readout. */
    fun counts(): Counts {
        synchronized(map) {
            var movies = 0; var shows = 0; var ready = 0
            for ((k, tv) in map) {
                // Keys are built by key() as kind name, a bar, then title key, so the prefix gives
                // the kind. Other kinds count toward ready but not toward movies or shows.
                if (k.startsWith("MOVIE|")) movies++ else if (k.startsWith("SERIES|")) shows++
                if (tv.v == Verdict.YES) ready++
            }
            return Counts(movies, shows, ready)
        }
    }

    data class Counts(val movies: Int, val shows: Int, val ready: Int)

    companion object {
        const val CAP = 5_000

        const val FILE = "translate_titles.json"

        const val QUEUE = "translate_queue.json"

        private val JSON = Json { ignoreUnknownKeys = true }
        private val SERIALIZER = MapSerializer(String.serializer(), TitleVerdict.serializer())

        // Best verdict first.
        private val RANK = listOf(Verdict.YES, Verdict.MAYBE, Verdict.NO)

        // One index per file path while the process lives, so every caller
        // shares the same map and version flow.
        private val instances = HashMap<String, TranslateIndex>()
        /**
         * Instances are keyed by absolute path, so two File objects for one path share a single
         * index.
         */
        fun shared(file: File): TranslateIndex = synchronized(instances) {
            instances.getOrPut(file.absolutePath) { TranslateIndex(file) }
        }

        fun key(kind: VodKind, titleKey: String) = "${kind.name}|$titleKey"

        /**
         * Movies always take the new verdict. Other kinds keep the better of
         * the old and new verdicts by [RANK], the old one on a tie.
         */
        fun merge(kind: VodKind, old: Verdict?, new: Verdict): Verdict =
            if (kind == VodKind.MOVIE || old == null) new
            else listOf(old, new).minBy { RANK.indexOf(it) }
    }
}

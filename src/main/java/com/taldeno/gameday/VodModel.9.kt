package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodSource
import com.taldeno.gameday.diag.YagiLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.Pair
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class VodModel(
    private val client: VodSource,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    /** Where the item-list cache lives. */
    private val cacheDir: File,
    /** Awake gate: downloads wait while this is false. */
    private val awake: StateFlow<Boolean>,
    internal val json: Json,
    /** Limits how many downloads run at once. */
    private val downloads: Semaphore,
    private val searchIndex: ConcurrentHashMap<VodKind, List<Pair<String, VodItem>>>,
    private val savedIndex: ConcurrentHashMap<VodKind, List<Pair<String, VodItem>>>,
) {
    private suspend fun buildIndex(
        kind: VodKind,
        download: Boolean,
        onProgress: (done: Int, total: Int) -> Unit,
    ): List<Pair<String, VodItem>> {
        val cats = visibleCategories(kind)
        val done = AtomicInteger(0)
        // Set when a category could not be loaded: the index is then incomplete.
        val missed = AtomicBoolean(false)
        val lists = coroutineScope {
            cats.map { c ->
                async {
                    val items = try {
                        // Without download, a missing or unreadable file yields an empty list, not
                        // a miss, so the index still counts as complete.
                        if (download) loadItems(kind, c.id) else readItems(itemsFile(kind, c.id)).orEmpty()
                    } catch (e: CancellationException) {
                        // Cancellation must propagate; catching it as a failure would mark the
                        // index incomplete and keep the async running.
                        throw e
                    } catch (t: Throwable) {
                        missed.set(true)
                        emptyList()
                    }
                    // Failed categories count too, so done always reaches cats.size.
                    onProgress(done.incrementAndGet(), cats.size)
                    items
                }
            }.awaitAll()
        }
        // Building the search keys is CPU work; keep it off the caller's thread.
        val index = withContext(Dispatchers.Default) {
            // Keys are lowercased names; callers must lowercase their query to match.
            lists.flatMap { items -> items.map { it.name.lowercase() to it } }
        }
        // savedIndex only ever holds indexes built from saved copies, never from downloads.
        if (!download) savedIndex[kind] = index
        // A miss could hide a match from the search: an incomplete index is not published there.
        if (!missed.get()) searchIndex[kind] = index
        return index
    }

    /**
     * Fresh means under 12 hours old (43,200,000 ms) and modified at or after the
     * "vod_stale_before" mark, which defaults to 0 and then forces nothing stale.
     */
    private fun fresh(f: File) =
        f.exists() &&
            System.currentTimeMillis() - f.lastModified() < 43_200_000L &&
            f.lastModified() >= prefs.getLong("vod_stale_before", 0L)

    internal fun itemsFile(kind: VodKind, categoryId: String) =
        File(cacheDir, "vod_${kind.name}_$categoryId.json")

    /** The saved copy, if intact — a half-written one is a miss. */
    internal suspend fun readItems(f: File): List<VodItem>? =
        withContext(Dispatchers.IO) {
            // A missing file, read error or bad JSON all give null.
            runCatching { json.decodeFromString(ListSerializer(VodItem.serializer()), f.readText()) }.getOrNull()
        }

    /** The saved copy when there is one, otherwise a download. */
    internal suspend fun loadItems(kind: VodKind, categoryId: String, revalidate: Boolean = true): List<VodItem> {
        val f = itemsFile(kind, categoryId)
        readItems(f)?.let { list ->
            val isStale = !fresh(f)
            YagiLog.i("YagiVod", "saved copy  $kind $categoryId (${list.size})${if (isStale) ", old" else ""}")
            // Serve the old copy now and refresh it for next time.
            if (isStale && revalidate) refreshItems(kind, categoryId)
            return list
        }
        return download(kind, categoryId)
    }

    private suspend fun download(kind: VodKind, categoryId: String): List<VodItem> {
        val f = itemsFile(kind, categoryId)
        // Local sources skip both the permit and the awake gate.
        val downloaded = if (client.local) client.items(kind, categoryId) else {
            downloads.withPermit {
                // Wait until the device is awake before fetching.
                awake.first { it }
                client.items(kind, categoryId).also {
                    YagiLog.i("YagiVod", "downloaded  $kind $categoryId (${it.size})")
                    // Sleeping while the permit is held spaces out the downloads in each slot.
                    delay(600L)
                }
            }
        }
        // The file is rewritten only after a successful download, so a failed fetch leaves the old
        // copy in place.
        withContext(Dispatchers.IO) {
            f.writeText(json.encodeToString(ListSerializer(VodItem.serializer()), downloaded))
        }
        return downloaded
    }
}

/*
 * Holds VOD state (watch progress, my list, picks, series places, track picks and the free-only
 * flag) in one MutableStateFlow that is seeded from SharedPreferences when the object is built.
 * Each list is stored as a JSON string under its own preference key. Category lists are cached as
 * tab-separated files, one per kind, and read back with a freshness stamp. relocate searches
 * in-memory items, then cached JSON files, and on a hit rewrites, saves and publishes the affected
 * lists.
 */
package com.taldeno.gameday

import android.app.Application
import android.content.Context
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.vod.ShowPlace
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.text.Regex

// Reads and writes the cached category list, relocates a VOD item to
// its current id, and loads and saves lists in preferences.
class VodModel(
  app: Application,
) {

  /**
   * Volatile so that a write from another thread is seen by relocate on the IO dispatcher; while
   * true, relocate returns null without searching.
   */
  @Volatile
  private var lastLookupOffline = false

  private val prefs = app.getSharedPreferences("yagi_vod", Context.MODE_PRIVATE)
  /**
   * ignoreUnknownKeys lets stored JSON that has extra fields still decode.
   */
  private val json = Json { ignoreUnknownKeys = true }
  private val cacheDir = File(app.filesDir, "vod")
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  /**
   * Runs on the constructing thread, not IO. A missing key or a decode failure gives an empty
   * collection rather than an exception.
   */
  private val _state = MutableStateFlow(
    VodState(
      progress = load("vod_progress", WatchEntry.serializer()),
      myList = load("vod_my_list", VodItem.serializer()),
      picks = runCatching {
        // The return@runCatching yields an empty map when the key is absent.
        json.decodeFromString(PICKS_SERIALIZER, prefs.getString("vod_picks", null) ?: return@runCatching emptyMap())
      }.getOrDefault(emptyMap()),
      places = load("vod_show_places", ShowPlace.serializer()),
      trackPicks = runCatching {
        json.decodeFromString(
          TRACK_PICKS_SERIALIZER,
          prefs.getString("vod_track_picks", null) ?: return@runCatching emptyMap(),
        )
      }.getOrDefault(emptyMap()),
      freeOnly = prefs.getBoolean("vod_free_only", false),
    ),
  )

  /**
   * Returns null when the file is missing, unreadable or has no valid lines; otherwise returns the
   * categories with the file's stamp.
   */
  private suspend fun cachedCategories(kind: VodKind): Pair<List<VodCategory>, Long>? =
    withContext(Dispatchers.IO) {
      val f = File(cacheDir, "vod_${kind.name}_categories.tsv").takeIf { it.exists() } ?: return@withContext null
      // A cache file older than the stale mark is reported with stamp 0.
      val stamp = f.lastModified().takeIf { it >= prefs.getLong("vod_stale_before", 0L) } ?: 0L
      val cats = runCatching { f.readLines() }.getOrNull()?.mapNotNull { l ->
        val (id, name) = l.split('\t', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
        VodCategory(id, kind, name)
      }?.takeIf { it.isNotEmpty() } ?: return@withContext null
      cats to stamp
    }

  // Finds the same title and year under another id and points saved references at it.
  suspend fun relocate(item: VodItem): VodItem? = withContext(Dispatchers.IO) {
    if (lastLookupOffline) return@withContext null
    val want = Text.norm(item.title)
    // Requires the same kind and year, a different id, and an equal normalized title.
    fun match(list: List<VodItem>) = list.firstOrNull {
      it.kind == item.kind && it.id != item.id &&
        it.year == item.year && Text.norm(it.title) == want
    }
    // Cached JSON files are only read when no in-memory list matches. Files that fail to decode
    // are skipped, and the order of listFiles is not defined.
    val hit = _state.value.items.values.firstNotNullOfOrNull(::match)
      ?: cacheDir.listFiles { f -> f.name.startsWith("vod_${item.kind.name}_") && f.name.endsWith(".json") }
        .orEmpty().asSequence()
        .mapNotNull { f ->
          runCatching { json.decodeFromString(ListSerializer(VodItem.serializer()), f.readText()) }.getOrNull()
        }
        .firstNotNullOfOrNull(::match)
      ?: return@withContext null
    YagiLog.i(TAG, "relocated ${item.title}: ${item.id} -> ${hit.id}")
    val myList = _state.value.myList.map { if (it.kind == item.kind && it.id == item.id) hit else it }
    // Movie progress is rekeyed to "m:<new id>"; series entries keep their key but store the bare
    // new item.
    val progress = _state.value.progress.map { w ->
      if (w.item.kind != item.kind || w.item.id != item.id) w
      else w.copy(key = if (item.kind == VodKind.MOVIE) "m:${hit.id}" else w.key, item = hit.bare())
    }
    val places = _state.value.places
      .map { if (item.kind == VodKind.SERIES && it.seriesId == item.id) it.copy(seriesId = hit.id) else it }
      .distinctBy { it.seriesId }
    // Saving happens before the state update, so collectors see values that are already persisted.
    save("vod_my_list", VodItem.serializer(), myList)
    save("vod_progress", WatchEntry.serializer(), progress)
    save("vod_show_places", ShowPlace.serializer(), places)
    _state.update { it.copy(progress = progress, myList = myList, places = places) }
    hit
  }

  /**
   * Tabs and newlines in names become spaces so that each category reads back as one line with one
   * separator. Write errors are returned in the Result.
   */
  private suspend fun saveCategories(kind: VodKind, cats: List<VodCategory>): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
      File(cacheDir, "vod_${kind.name}_categories.tsv")
        .writeText(cats.joinToString("\n") { "${it.id}\t${it.name.replace('\t', ' ').replace('\n', ' ')}" })
    }
  }

  private fun <T> load(key: String, ser: KSerializer<T>): List<T> {
    val raw = prefs.getString(key, null) ?: return emptyList()
    return runCatching { json.decodeFromString(ListSerializer(ser), raw) }.getOrNull().orEmpty()
  }

  private fun <T> save(key: String, ser: KSerializer<T>, value: List<T>) {
    // apply() commits asynchronously, so a read from disk right after may still see the old value.
    prefs.edit().putString(key, json.encodeToString(ListSerializer(ser), value)).apply()
  }

  private companion object {
    const val TAG = "YagiVod"
    val PICKS_SERIALIZER = MapSerializer(String.serializer(), String.serializer())
    val TRACK_PICKS_SERIALIZER = MapSerializer(String.serializer(), TrackPick.serializer())
    val VARIANT = Regex("""\b(extended cut|director'?s cut|unrated|final destination)\b""")
    val MOVIES_FIRST = listOf("FAMILY", "ANIMATION", "SPANISH", "INDIA")
    val SHOWS_FIRST = listOf("USA", "Facebook Shows")
    val NICHE = listOf("WWE", "UFC", "EVENTS", "RELIGIOUS", "IMAX", "SHORT FILMS", "XXX")
  }
}

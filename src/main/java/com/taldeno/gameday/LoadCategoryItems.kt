/*
 * Items are looked up in memory state first. Otherwise they are downloaded or read from disk,
 * depending on download. Calls share failed, done and model state, and each call reports progress
 * once.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.update

/**
 * Loads one category's items (memory, else server or disk), publishes newly loaded ones and reports
 * progress. A failed load marks [failed] and yields an empty list.
 */
internal suspend fun loadCategoryItems(
    model: VodModel,
    category: VodCategory,
    download: Boolean,
    kind: VodKind,
    failed: AtomicBoolean,
    onProgress: (Int, Int) -> Unit,
    done: AtomicInteger,
    cats: List<VodCategory>,
): List<VodItem> {
  val cached = model._state.value.items[category.id]
  val items =
      cached
          ?: try {
            if (download) model.loadItems(kind, category.id, false)
            else model.readItems(model.itemsFile(kind, category.id))
          } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not treated as a failed load.
            throw e
          } catch (e: Exception) {
            null
          }
  // Sets the shared failure flag; it is never cleared here.
  if (items == null) failed.set(true)
  // Only newly loaded lists get a timestamp; a missing file gives 0.
  if (cached == null && items != null) {
    model.itemsAt[category.id] = model.itemsFile(kind, category.id).lastModified()
  }
  if (items != null && cached == null) {
    model._state.update { it.copy(items = it.items + (category.id to items)) }
  }
  // Counts every category, failed or not; e.g. the third of five reports (3, 5).
  onProgress(done.incrementAndGet(), cats.size)
  return items ?: emptyList()
}

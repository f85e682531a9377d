/*
 * Caller-held references carry the last built lists and naming kind between calls. A rebuild waits
 * briefly, then builds the catalog with an English filter from the current profile.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodClient
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodVersions
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.naming.NamingProfile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Rebuilds the entity-browse index for [kind] once its categories are loaded and the loaded
 * per-category item lists differ from the last build.
 */
internal suspend fun ensureBrowseRefresh(
    model: VodModel,
    kind: VodKind,
    state: VodState,
    last: Ref.ObjectRef<List<Pair<VodCategory, List<VodItem>>>>,
    naming: Ref.ObjectRef<NamingProfile.Kind?>,
    cache: VodVersions.CopyCache,
) {
  // Nothing is built until this kind's categories exist in state.
  if (state.categories[kind] == null) return
  val cats = model.visibleCategories(kind).mapNotNull { c -> state.items[c.id]?.let { c to it } }
  // Skips an empty selection or lists equal to the last build.
  if (cats.isNotEmpty() && !model.sameLists(cats, last.element)) {
    // Short debounce before rebuilding.
    delay(400)
    val prof = model.profile()
    // The copy cache is emptied only when the profile kind changes, then the new kind is recorded.
    if (prof.kind != naming.element) {
      cache.clear()
      naming.element = prof.kind
    }
    val cat = VodCatalog.build(kind, cats, { t -> VodClient.isEnglish(t, prof) }, model.year(), cache)
    // Recorded only after a successful build, so a cancelled delay or failed build leaves it
    // unchanged and a later call retries.
    last.element = cats
    YagiLog.i(
        "YagiVod",
        "browse $kind: ${cat.titles.size} titles from ${cats.sumOf { it.second.size }} copies in ${cat.buildMs} ms",
    )
    // Adds or replaces this kind's catalog in the browse map.
    model._browse.update { it + (kind to cat) }
  }
}

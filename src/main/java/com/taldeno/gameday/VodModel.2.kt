package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.data.Lang
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodClient
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodSource
import com.taldeno.gameday.data.VodVersions
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.VodNaming
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodModel(
    private val client: VodSource,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val profile: () -> NamingProfile,
    private val year: () -> Int,
    private val awake: StateFlow<Boolean>,
) {
    private fun orderCategories(kind: VodKind, shown: List<VodCategory>, p: NamingProfile): List<VodCategory> {
        if (p.kind != NamingProfile.Kind.RICK) {
            // VodNaming.order returns indices into shown, which are mapped back to categories.
            return VodNaming.order(shown.map { it.name }, year()).map { shown[it] }
        }
        val order = if (kind == VodKind.MOVIE) MOVIES_FIRST else SHOWS_FIRST
        return shown.withIndex()
            .sortedWith(compareBy({ orderCategoriesRank(order, it.value) }, { orderCategoriesVariant(it.value) }, { it.index }))
            .map { it.value }
    }

    private val _state = MutableStateFlow(VodState())
    val state: StateFlow<VodState> = _state
    private val refreshing = ConcurrentHashMap.newKeySet<String>()
    /** category name → the [Lang] code for the language versions it serves (memo). */
    private val categoryLangs = ConcurrentHashMap<String, String>()

    fun ensureCategories(kind: VodKind) {
        val loaded = _state.value
        if (loaded.categories[kind] != null) {
            // Refresh when older than 12 hours.
            if (System.currentTimeMillis() - (loaded.updatedAt[kind] ?: 0L) > 43_200_000L) {
                refreshCategories(kind)
            }
            return
        }
        scope.launch {
            cachedCategories(kind)?.let { (cats, at) ->
                _state.update { it.copy(categories = it.categories + (kind to cats), updatedAt = it.updatedAt + (kind to at), error = null) }
                // Cached categories show at once even when stale; a refresh then replaces them in
                // the background.
                if (System.currentTimeMillis() - at > 43_200_000L) refreshCategories(kind)
                return@launch
            }
            runCatching { client.categories(kind).also { saveCategories(kind, it) } }
                .onSuccess { cats -> _state.update { it.copy(categories = it.categories + (kind to cats), updatedAt = it.updatedAt + (kind to System.currentTimeMillis()), error = null) } }
                .onFailure { e -> _state.update { it.copy(error = "Couldn't load ${if (kind == VodKind.MOVIE) "movies" else "shows"} (${e.message})") } }
        }
    }

    private fun refreshCategories(kind: VodKind) {
        // The key stays in the set until the launched fetch ends, so a second call for the same
        // kind while one is in flight does nothing. Failures are swallowed and keep the old
        // categories.
        if (!refreshing.add("categories:$kind")) return
        scope.launch {
            // Remote sources wait until awake turns true before fetching; a local client fetches
            // at once.
            if (!client.local) awake.first { it }
            runCatching { client.categories(kind).also { saveCategories(kind, it) } }
                .onSuccess { cats -> _state.update { it.copy(categories = it.categories + (kind to cats), updatedAt = it.updatedAt + (kind to System.currentTimeMillis())) } }
            refreshing -= "categories:$kind"
        }
    }

    /** Marks cached data stale, then refreshes every known kind's categories and
     *  up to six of its visible, already loaded item lists. */
    fun refreshNow() {
        prefs.edit().putLong("vod_stale_before", System.currentTimeMillis()).apply()
        for (kind in VodKind.entries) {
            // A kind counts as known if it is in memory or has a recorded update time, so kinds
            // never opened are skipped.
            if (_state.value.categories[kind] != null || updatedAt(kind) != 0L) {
                refreshCategories(kind)
                // Only lists already loaded are refreshed, at most six per kind, in visible order.
                visibleCategories(kind).filter { it.id in _state.value.items }.take(6).forEach { refreshItems(kind, it.id) }
            }
        }
    }

    /** Visible = English-named always, plus those in the declared extra languages;
     *  the toggle adds every language. Ordered by [orderCategories], then the
     *  declared language first. */
    fun visibleCategories(kind: VodKind): List<VodCategory> {
        val shown = categories(kind)
        val p = profile()
        val langs = extraLanguages()
        val filtered = when {
            _state.value.allLanguages -> shown
            langs.isNotEmpty() -> shown.filter { VodClient.isEnglish(it.name, p) || categoryLanguage(it) in langs }
            else -> shown.filter { VodClient.isEnglish(it.name, p) }
        }
        return preferredFirst(orderCategories(kind, filtered, p))
    }

    /** The declared languages other than English. */
    private fun extraLanguages(): Set<String> {
        val p = _state.value.versionPrefs
        return listOfNotNull(p.language, p.second)
            .map { Lang(it).base }
            .filter { it != "EN" }
            .toSet()
    }

    /** The [Lang] code a category serves, memoised by name; empty when none. */
    private fun categoryLanguage(c: VodCategory): String =
        categoryLangs.getOrPut(c.name) { VodVersions.category(c.name) { false }.lang?.base ?: "" }

    /** Categories serving the declared language float to the top (order
     *  preserved within each group). */
    private fun preferredFirst(list: List<VodCategory>): List<VodCategory> {
        val first = Lang(_state.value.versionPrefs.language).base
        // An English first choice leaves the order unchanged, since English categories are always
        // shown.
        if (first == "EN") return list
        // sortedWith is stable, so order from orderCategories survives within the preferred and
        // other groups.
        return list.sortedWith(compareBy { if (categoryLanguage(it) == first) 0 else 1 })
    }

}

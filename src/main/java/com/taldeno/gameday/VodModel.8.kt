/*
 * Keeps on-demand video state in a StateFlow and answers keyword searches from in-memory indexes
 * built per VodKind. search splits the normalized query into terms, picks a cached index or builds
 * one under that kind's mutex, then keeps the entries whose key contains every term. prepareSearch
 * can wait up to 60 seconds for categories to load before building the online index.
 * prepareSavedSearch instead fills categories from a local cache and builds the offline index.
 * Online and offline indexes are cached in separate maps.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.match.Text
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VodModel(
    private val prefs: LiveChannelPrefs,
    private val lang: AppLanguageStore? = null,
    private val auth: com.taldeno.gameday.data.AuthRepository? = null,
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(VodState())
    val state: StateFlow<VodState> = _state.asStateFlow()

    private val emptyIds = com.taldeno.gameday.match.EmptyIdsCache("vodcatempty")

    // 点播全局搜索：把整个库扫出来缓存在内存里，按关键词匹配返回结果。
    private val searchIndex = ConcurrentHashMap<com.taldeno.gameday.data.VodKind, List<Pair<String, com.taldeno.gameday.data.VodItem>>>()
    /**
     * Holds indexes built with the offline flag, kept apart from searchIndex so offline searches
     * never read or replace the online index.
     */
    private val savedIndex = ConcurrentHashMap<com.taldeno.gameday.data.VodKind, List<Pair<String, com.taldeno.gameday.data.VodItem>>>()
    /**
     * One mutex per kind, created for every VodKind entry at construction, so concurrent callers
     * build each index at most once.
     */
    private val indexLocks = com.taldeno.gameday.data.VodKind.entries.associateWith { Mutex() }

    suspend fun search(
        kind: com.taldeno.gameday.data.VodKind,
        query: String,
        online: Boolean,
        onProgress: (scanned: Int, total: Int) -> Unit,
    ): List<com.taldeno.gameday.data.VodItem> {
        // 规范化后按空格拆成关键词，去掉空词
        val terms = Text.norm(query).trim().split(' ').filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        // The map is read first without locking, then again inside the lock, so a caller that
        // waited on the mutex reuses an index another caller just built.
        val index = searchIndex[kind] ?: if (online) {
            indexLocks.getValue(kind).withLock {
                searchIndex[kind] ?: buildIndex(kind, true, onProgress)
            }
        } else {
            savedIndex[kind] ?: indexLocks.getValue(kind).withLock {
                savedIndex[kind] ?: buildIndex(kind, false, onProgress)
            }
        }
        return withContext(Dispatchers.Default) {
            // Terms are ANDed: the terms "red" and "cup" match the key "red team cup" but not "red
            // team".
            index.filter { (key, _) -> terms.all { key.contains(it) } }.map { it.second }
        }
    }

    /** 搜索预热：缺分类时先触发加载并最多等待 60 秒，再建内存索引。 */
    suspend fun prepareSearch(
        kind: com.taldeno.gameday.data.VodKind,
        onProgress: (scanned: Int, total: Int) -> Unit,
    ): Boolean {
        if (state.value.categories[kind] == null) {
            // Remembering the earlier error lets the wait end on either loaded categories or a
            // newly published error; on timeout it simply falls through.
            val prior = state.value.error
            ensureCategories(kind)
            kotlinx.coroutines.withTimeoutOrNull(60_000L) {
                state.first { it.categories[kind] != null || it.error != prior }
            }
        }
        if (categories(kind).isEmpty()) return false
        indexLocks.getValue(kind).withLock {
            if (searchIndex[kind] == null) buildIndex(kind, true, onProgress)
        }
        return true
    }

    /** 保存页搜索：分类只从本地缓存读取，不触发分类加载。 */
    suspend fun prepareSavedSearch(kind: com.taldeno.gameday.data.VodKind): Boolean {
        if (searchIndex[kind] != null) return true
        if (state.value.categories[kind] == null) {
            val cached = cachedCategories(kind) ?: return false
            // The check inside update keeps a concurrently loaded category list from being
            // overwritten by the cached one.
            _state.update { s ->
                if (s.categories[kind] != null) s else s.copy(
                    categories = s.categories + (kind to cached.first),
                    updatedAt = s.updatedAt + (kind to cached.second),
                )
            }
        }
        if (categories(kind).isEmpty()) return false
        val items = indexLocks.getValue(kind).withLock {
            // Reuses any online index before the offline one, and only builds an offline index
            // when neither exists, with progress ignored.
            searchIndex[kind] ?: savedIndex[kind] ?: buildIndex(kind, false) { _, _ -> }
        }
        return items.isNotEmpty()
    }
}

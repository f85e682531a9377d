/*
 * Captures the values of the browse screen and, when run as a LazyListScope block, forwards all
 * twenty-two of them plus the scope to fillVodBrowseList. selection, expanded and index are
 * mutable holders the builder can change, while loading arrives as a read-only State; scope is a
 * CoroutineScope that is only passed along here.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.tracks.translate.MtLanguage

import kotlinx.coroutines.CoroutineScope

// Fills the browse list, handing the captured screen state to the list builder.
class VodBrowseListContent(
    val items: List<VodItem>,
    val titles: List<VodTitle>,
    val language: MtLanguage,
    val kind: VodKind,
    val catalog: VodCatalog,
    val rows: List<VodRow>,
    val nav: VodNav,
    val query: String,
    val selection: MutableState<VodItem?>,
    val title: String,
    val model: VodModel,
    val scope: CoroutineScope,
    val onOpen: (VodItem) -> Unit,
    val focusRequester: FocusRequester,
    val index: MutableIntState,
    val expanded: MutableState<VodItem?>,
    val onSelect: (VodItem?) -> Unit,
    val onBack: () -> Unit,
    val onPlay: (VodItem) -> Unit,
    val loading: State<Boolean>,
    val extras: List<VodItem>,
    val onRetry: () -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * items and extras share a type, as do onOpen and onPlay, query and title, and selection and
     * expanded, so a swap among them compiles silently; the list scope stays last.
     */
    override fun invoke(listScope: LazyListScope) = fillVodBrowseList(items, titles, language, kind, catalog, rows, nav, query, selection, title, model, scope, onOpen, focusRequester, index, expanded, onSelect, onBack, onPlay, loading, extras, onRetry, listScope)
}

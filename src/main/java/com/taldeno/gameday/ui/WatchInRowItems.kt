/*
 * Draws the watch-in row as the content of one lazy-list item by forwarding its constructor values
 * to WatchInRow. Because answers.value is read inside the composable, a change to that state
 * recomposes the row with the new count as titleTokens.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.tracks.translate.MtLanguage

/** Watch-in row of the VOD home screen, drawn as one item of the screen's lazy list. */
internal class WatchInRowItems(
    private val kind: VodKind,
    private val model: VodModel,
    private val nav: VodNav,
    private val viewer: MtLanguage,
    private val catalog: VodCatalog?,
    private val target: String?,
    private val first: FocusRequester,
    private val pending: MutableState<HeroPick?>,
    private val onOpen: (VodItem) -> Unit,
    private val onSeeAll: (VodCategory) -> Unit,
    private val answers: State<Int>,
) {
    @Composable operator fun LazyItemScope.invoke() {
        // rowFocus lets WatchInRow pick each poster's key and preview, and fills in the shared
        // focus values. The see-all action turns kind into a category through
        // TranslateNav.category before calling onSeeAll.
        WatchInRow(
            kind = kind,
            model = model,
            nav = nav,
            viewer = viewer,
            catalog = catalog,
            titleTokens = answers.value,
            rowFocus = { key, preview ->
                focusModifier(target, first, nav, pending, key, preview)
            },
            onOpen = onOpen,
            onSeeAll = { onSeeAll(TranslateNav.category(kind)) },
        )
    }
}

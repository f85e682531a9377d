/*
 * Draws a titled, horizontally scrolling row of posters for the entries in myList, as the content
 * of a single item in an outer lazy list. For each entry it looks up a catalog title, which is
 * null when there is no catalog. That title feeds both tokenFor and the HeroPick passed to
 * focusModifier, together with target, first, nav and pending. Long presses go to filmHold with
 * model and menu, and clicks go to onOpen.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle

/** "My List" row of the VOD home screen, drawn as one item of the screen's lazy list. */
internal class MyListRowItems(
    private val myList: List<VodItem>,
    private val kind: VodKind,
    private val catalog: VodCatalog?,
    private val model: VodModel,
    private val nav: VodNav,
    private val tokenFor: (VodTitle?) -> String?,
    private val target: String?,
    private val first: FocusRequester,
    private val pending: MutableState<HeroPick?>,
    private val menu: MutableState<VodHold?>,
    private val onOpen: (VodItem) -> Unit,
) {
    /**
     * Declared as an operator on LazyItemScope so that the caller can invoke an instance directly
     * inside a lazy list's item block.
     */
    @Composable operator fun LazyItemScope.invoke() {
        Column {
            RowTitle("My List")
            // The scroll state comes from nav under the key of kind followed by "mylist", so each
            // kind looks up its own saved row position.
            LazyRow(
                state = nav.row("${kind}mylist"),
                contentPadding = PaddingValues(horizontal = 40.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys join kind and id, so two entries with the same id but different kinds still
                // get separate keys.
                items(
                    myList,
                    key = { "${it.kind}${it.id}" },
                ) { item ->
                    val title = catalog?.titleOf(item)
                    // The focus key starts with "mylist|", which separates this row's keys from
                    // the keys that other rows pass to focusModifier.
                    TitlePoster(
                        name = item.title,
                        poster = item.poster,
                        modifier = focusModifier(target, first, nav, pending, "mylist|${item.kind}${item.id}", HeroPick(item, title)),
                        token = tokenFor(title),
                        onLongClick = filmHold(model, menu, item),
                        onClick = { onOpen(item) },
                    )
                }
            }
        }
    }
}

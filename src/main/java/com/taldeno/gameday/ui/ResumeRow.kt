/*
 * Renders a "Continue watching" row as one lazy list item. It has a title above a horizontal row
 * with one card per watch entry. The row's scroll state comes from nav under a kind-specific name.
 * Each card gets a focus modifier tied to a "resume|" id and a HeroPick. A click passes the entry
 * to onResume, and a long press hands the row's shared state to resumeHold.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodKind

import kotlinx.coroutines.CoroutineScope

// "Continue watching" row of the VOD home screen: a titled horizontal list of resume cards,
// each opening its entry on click and the hold menu on long press.
internal class ResumeRow(
    private val nav: VodNav,
    private val kind: VodKind,
    private val resume: List<WatchEntry>,
    private val target: String?,
    private val pending: MutableState<HeroPick?>,
    private val catalog: VodCatalog?,
    private val firstKey: String?,
    private val model: VodModel,
    private val scope: CoroutineScope,
    private val onResume: (WatchEntry) -> Unit,
    private val first: FocusRequester,
    private val refocus: MutableIntState,
    private val menu: MutableState<VodHold?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            RowTitle("Continue watching")
            LazyRow(
                state = nav.row("${kind}resume"),
                contentPadding = PaddingValues(horizontal = 40.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Lazy list keys must be unique, so two entries with the same resumeKey would
                // clash; the keys let cards keep their identity when the list reorders.
                items(resume.size, key = { i -> resumeKey(resume[i]) }, contentType = NullContentType) { i ->
                    val w = resume[i]
                    // The "resume|" prefix separates these focus ids from other rows; the HeroPick
                    // title is null whenever catalog is null.
                    val modifier = focusModifier(
                        target, first, nav, pending,
                        "resume|${resumeKey(w)}",
                        HeroPick(w.item, catalog?.titleOf(w.item)),
                    )
                    // resumeHold receives the full list and the pressed entry along with the focus
                    // and menu state it may change.
                    ResumeCard(w, modifier, onLongClick = { resumeHold(resume, nav, firstKey, model, refocus, scope, kind, menu, w) }) { onResume(w) }
                }
            }
        }
    }
}

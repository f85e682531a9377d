/*
 * Holds every input of the tracks sheet list and, when called with a LazyListScope, builds the
 * list content by passing those inputs and the scope to tracksSheetLambda.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester

import com.taldeno.gameday.tracks.TrackInfo

/** LazyColumn content of the tracks sheet, handed on to `tracksSheetLambda`. */
class TracksSheetItemsLambda(
    private val items: List<String>,
    private val subLabels: List<String>,
    private val own: OwnSheet?,
    private val subOn: TrackInfo?,
    private val extraOn: Boolean,
    private val toSwitch: Boolean,
    private val first: FocusRequester,
    private val onText: (TrackInfo?) -> Unit,
    private val extras: List<SheetExtra>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The scope is passed last, after the captured values in their declared order; own may be
        // null.
        tracksSheetLambda(items, subLabels, own, subOn, extraOn, toSwitch, first, onText, extras, scope)
    }
}

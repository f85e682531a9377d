/*
 * Draws a TitleRow with an empty title, row key "g:wait" and a null item list, wiring in only a
 * remembered focus modifier and the open callback as onPlay.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind

internal class WaitItem(
    private val kind: VodKind,
    private val model: VodModel,
    private val nav: VodNav,
    private val target: String?,
    private val pending: MutableState<HeroPick?>,
    private val onOpen: (VodItem) -> Unit,
    private val first: FocusRequester,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        // keyOf and actionFor are left out, so TitleRow's defaults apply. A changed first
        // requester is only used once target, nav or pending changes.
        TitleRow(
            "", "g:wait", null, kind, model, nav,
            modifierFor = remember(target, nav, pending) { WaitFocusModRef(target, first, nav, pending) },
            onPlay = onOpen,
        )
    }
}

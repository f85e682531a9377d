/*
 * Stores the values of a translation row so that, when run as a LazyListScope block, it calls
 * fillTranslateRowList with them and the scope appended last. selection and state are kept as the
 * MutableState objects themselves, so the builder can read and write the shared holders rather
 * than a frozen value.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslateWords
import com.taldeno.gameday.vod.TranslateRows

// Fills the list of a translation row, handing the captured state to the list builder.
class TranslateRowListContent(
    val row: TranslateRows.Row,
    val language: MtLanguage,
    val model: VodModel,
    val words: TranslateWords,
    val onSelect: (VodCaption) -> Unit,
    val onAction: (VodCaption, VodAction) -> Unit,
    val focusRequester: FocusRequester,
    val selection: MutableState<VodCaption?>,
    val onPlay: (VodCaption, Int) -> Unit,
    val items: List<VodCaption>,
    val state: MutableState<*>,
    val onBack: () -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * onSelect, onAction and onPlay all take a VodCaption but have different parameter lists, so
     * the compiler catches a swap among them; the list scope must stay last.
     */
    override fun invoke(listScope: LazyListScope) = fillTranslateRowList(row, language, model, words, onSelect, onAction, focusRequester, selection, onPlay, items, state, onBack, listScope)
}

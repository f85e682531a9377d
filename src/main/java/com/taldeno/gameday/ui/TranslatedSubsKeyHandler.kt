/*
 * Handles key events for one row of the language list, at position index in rows. Left and right
 * make MtListOrder.jump pick the target row on key down. When it finds one, focusRow runs in scope
 * to scroll to that language's key in keys and focus it through the shared requesters map. Key up
 * is consumed and does nothing.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.taldeno.gameday.tracks.translate.MtListOrder
import com.taldeno.gameday.tracks.translate.MtListRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * ← / → move focus to the next or previous letter in the language list. Both keys are
 * consumed on down and up; every other key passes through.
 */
internal class TranslatedSubsKeyHandler(
    private val rows: List<MtListRow>,
    private val index: Int,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val keys: List<String>,
    private val list: LazyListState,
    private val requesters: HashMap<String, FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val next = e.key == Key.DirectionRight
        if (!next && e.key != Key.DirectionLeft) return false
        if (e.type == KeyEventType.KeyDown) {
            val to = MtListOrder.jump(rows, index, next)
            // A null from jump leaves focus where it is. focusRow suspends, so it is launched
            // rather than called directly.
            if (to != null) scope.launch { focusRow(keys, list, requesters, rows[to].lang.code) }
        }
        return true
    }
}

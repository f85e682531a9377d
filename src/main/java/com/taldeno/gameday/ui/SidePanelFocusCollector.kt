/*
 * Moves focus back into a side panel after a Boolean flow emits false, trying each target in a set
 * order until the panel reports that focus is inside. Before each try it waits one frame and reads
 * the shared inside flag. Each target resolves to a FocusRequester: the fixed live one, the row at
 * the stream index, or the optional card.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SidePanelFocusCollector(
    private val scope: CoroutineScope,
    private val targetsDelegate: State<List<PanelFocus.Target>>,
    private val insideDelegate: MutableState<Boolean>,
    private val liveFocus: FocusRequester,
    private val rowsDelegate: State<List<FocusRequester>>,
    private val streamRowDelegate: State<Int>,
    private val cardDelegate: State<FocusRequester?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // True emissions do nothing; only false starts the restore.
        if (value) return
        val order = sidePanelTargets(targetsDelegate)
        for (target in order) {
            // Wait one frame before each attempt so the target can be laid out.
            withFrameNanos {}
            // This check also runs before the first request, so if focus is already inside, no
            // request is made.
            if (sidePanelInside(insideDelegate)) break
            when (target) {
                PanelFocus.Target.LIVE -> runCatching { liveFocus.requestFocus() }
                PanelFocus.Target.STREAM -> runCatching {
                    // getOrNull turns an out-of-range index, such as row 4 of 3 rows, into no
                    // request.
                    sidePanelRows(rowsDelegate).getOrNull(sidePanelStreamRow(streamRowDelegate))
                        ?.requestFocus()
                }
                PanelFocus.Target.CARD -> runCatching { sidePanelCard(cardDelegate)?.requestFocus() }
            }
        }
    }
}

// The side panel's delegated states, read as its getters read them.
private fun sidePanelTargets(s: State<List<PanelFocus.Target>>) = s.value
private fun sidePanelInside(s: MutableState<Boolean>) = s.value
private fun sidePanelRows(s: State<List<FocusRequester>>) = s.value
private fun sidePanelStreamRow(s: State<Int>) = s.value
private fun sidePanelCard(s: State<FocusRequester?>) = s.value

/*
 * Stores one set of home screen arguments and, on each invoke, passes them unchanged to
 * HomeScreenContent together with the composer and changed value of that call.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import com.taldeno.gameday.UiState
import com.taldeno.gameday.diag.CrashLine

// Re-runs the home screen content with the arguments captured at composition time.
internal class HomeScreenRecompose(
    private val uiState: UiState,
    private val listState: HomeListState,
    private val onSelect: (Any?) -> Unit,
    private val onOpen: (Any?) -> Unit,
    private val onPro: () -> Unit,
    private val onSettings: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onPick: (Any?) -> Unit,
    private val onBack: () -> Unit,
    private val proActive: Boolean,
    private val crashLine: CrashLine?,
    private val onCrashDismiss: () -> Unit,
    private val onCrashShare: () -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Unit {

    /**
     * Only composer and changed vary between calls; the three flag integers stay as captured.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, so this order must match HomeScreenContent's parameters;
        // swapping same-typed lambdas such as onPro and onSettings would still compile.
        HomeScreenContent(
            uiState, listState, onSelect, onOpen, onPro, onSettings, onRefresh, onPick, onBack,
            proActive, crashLine, onCrashDismiss, onCrashShare, changedFlags, changedFlags1, defaultFlags,
            composer, changed,
        )
    }
}

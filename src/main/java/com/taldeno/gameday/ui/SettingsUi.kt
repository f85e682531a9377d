package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusRequester
import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsNav
import com.taldeno.gameday.settings.SettingsRow
import kotlinx.coroutines.delay

/**
 * Focus hooks for the settings screen: every [SettingsRow] and
 * [SettingsCategory] gets a [FocusRequester], created on first use,
 * that the views attach with `.focusRequester(…)`, so nav can move
 * focus to that element.
 */
class SettingsUi internal constructor(val nav: SettingsNav) {
    private val rows = HashMap<SettingsRow, FocusRequester>()
    private val cats = HashMap<SettingsCategory, FocusRequester>()

    /**
     * The same row always gets the same requester, so a view attached once stays reachable;
     * entries are never removed.
     */
    fun row(r: SettingsRow): FocusRequester = rows.getOrPut(r) { FocusRequester() }
    fun category(c: SettingsCategory): FocusRequester = cats.getOrPut(c) { FocusRequester() }

    /** Move focus to a row now; returns true if the request didn't throw. */
    fun focus(r: SettingsRow): Boolean = runCatching { row(r).requestFocus() }.isSuccess

    /** Try to focus a row up to 6 times, 40 ms apart. */
    suspend fun focusSoon(r: SettingsRow) {
        // Gives up after about 240 ms in total (6 × 40 ms) without signalling failure, since the
        // row may not be composed yet.
        repeat(6) {
            // The wait comes before each try, so even the first attempt is 40 ms late.
            delay(40)
            if (focus(r)) return
        }
    }
}

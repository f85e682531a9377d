/*
 * Handles key presses on a settings category, acting only on key-down events. Right calls enter
 * for this category. Up or Down ask SettingsRules.step for the neighbouring category and move
 * focus to that category's entry in ui.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsNav
import com.taldeno.gameday.settings.SettingsRow
import com.taldeno.gameday.settings.SettingsRules

import kotlinx.coroutines.CoroutineScope

internal class SettingsKeyHandler(
    private val category: SettingsCategory,
    private val thisColumn: ColumnScope,
    private val ui: SettingsUi,
    private val nav: SettingsNav,
    private val shown: Set<SettingsRow>,
    private val scope: CoroutineScope,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleKey(event)

    /** Up/Down move focus between categories, Right enters the current one. */
    private fun handleKey(e: KeyEvent): Boolean {
        // Returning false for anything but KeyDown leaves those events unconsumed.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.DirectionRight -> {
                enter(nav, shown, ui, scope, category)
                true
            }
            Key.DirectionUp, Key.DirectionDown -> {
                val delta = if (e.key == Key.DirectionUp) -1 else 1
                // Up gives a delta of -1 and Down gives 1. A null step means there is no category
                // in that direction.
                val next = SettingsRules.step(category, delta)
                if (next == null) {
                    e.key == Key.DirectionDown // Down is consumed at the last category, Up passes on at the first
                } else {
                    // Any exception from looking up or focusing the next category is swallowed by
                    // runCatching, and the key still counts as handled.
                    runCatching { ui.category(next).requestFocus() }
                    true
                }
            }
            else -> false
        }
    }
}

/*
 * Captures the category, navigator, set, UI and scope that settingsScreenLambda14 needs. Each call
 * forwards them in that order and returns that function's result.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsNav

import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenLambda14(
    private val category: SettingsCategory,
    private val nav: SettingsNav,
    private val set: Set<*>,
    private val ui: SettingsUi,
    private val scope: CoroutineScope,
) : () -> Any? {
    override fun invoke(): Any? = settingsScreenLambda14(category, nav, set, ui, scope)
}

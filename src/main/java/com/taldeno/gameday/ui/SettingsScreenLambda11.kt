/*
 * Captures the values that settingsScreenLambda11 needs. Whenever it is called, it forwards them
 * in constructor order and returns that function's result.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState

import com.taldeno.gameday.settings.SettingsNav

internal class SettingsScreenLambda11(
    private val nav: SettingsNav,
    private val action: () -> Unit,
    private val state: MutableState<*>,
    private val ui: SettingsUi,
    private val otherState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = settingsScreenLambda11(nav, action, state, ui, otherState)
}

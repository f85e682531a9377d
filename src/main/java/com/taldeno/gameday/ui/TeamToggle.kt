/*
 * Zero-argument callback that passes its stored key to onToggleTeam when invoked.
 */
package com.taldeno.gameday.ui

internal class TeamToggle(private val onToggleTeam: (String) -> Unit, private val key: String) :
    Function0<Unit> {
    override fun invoke() {
        onToggleTeam(this.key)
    }
}

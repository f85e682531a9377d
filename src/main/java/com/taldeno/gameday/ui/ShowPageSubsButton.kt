/*
 * An object called as a composable that draws one action button. The label is worked out from the
 * subtitle desk and target, and each click flips the shared phoneCard flag.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.own.SubsTarget

/**
 * Builds the subtitles action button for a show; its label comes from pageSubsLabel.
 */
internal class ShowPageSubsButton(
    private val ownSubs: OwnSubsDesk,
    private val subsTarget: SubsTarget.Show,
    private val phoneCard: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        val label = pageSubsLabel(ownSubs, subsTarget)
        // Toggles the phone card; remembered once for the lifetime of this composition.
        val toggle = remember { { phoneCard.value = !phoneCard.value } }
        // The flag lives in the caller's MutableState, so everything else that reads phoneCard
        // sees each toggle.
        ActionButton(label, false, onClick = toggle)
    }
}

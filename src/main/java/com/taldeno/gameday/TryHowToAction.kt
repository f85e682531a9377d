/*
 * Binds a how-to entry to its Try button as a no-argument callback. It holds the HowTo, the view
 * model, the settings navigator and the screen's MutableState objects. On each call it forwards
 * all of them to onTryHowTo, so that function works on the very state objects the screen reads.
 */
package com.taldeno.gameday

import androidx.compose.runtime.MutableState
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.settings.SettingsNav
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.ui.Section
import com.taldeno.gameday.walls.Wall

/**
 * A how-to's Try action: carries the HowTo, view model, SettingsNav and eleven states into
 * onTryHowTo.
 */
internal class TryHowToAction(private val howTo: HowTo, private val model: AppViewModel, private val settingsNav: SettingsNav, private val sheetOpen: MutableState<Boolean>, private val section: MutableState<Section>, private val shownGame: MutableState<GameView?>, private val gameOpen: MutableState<Boolean>, private val wallLook: MutableState<Pair<Wall, Int>?>, private val focused: MutableState<GameView?>, private val restartOffer: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>, private val hopperOpen: MutableState<Boolean>, private val hopList: MutableState<Pair<List<LiveChannel>, Int>?>, private val settingsOpen: MutableState<Boolean>, private val wallsOpen: MutableState<Boolean>) : () -> Unit {

    /**
     * Passes every captured value in constructor order, so reordering the fields here changes
     * which state each parameter of onTryHowTo receives.
     */
    override fun invoke() {
        // Nothing is copied: each MutableState is the same object the screen holds, so whatever
        // onTryHowTo writes into it shows up there.
        onTryHowTo(howTo, model, settingsNav, sheetOpen, section, shownGame, gameOpen, wallLook, focused, restartOffer, hopperOpen, hopList, settingsOpen, wallsOpen)
    }

}

package com.taldeno.gameday

import androidx.compose.runtime.MutableState
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.settings.SettingsNav
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.ui.Section
import com.taldeno.gameday.walls.Wall

/**
 * Zero-argument settings callback that carries the HowTo, view model, SettingsNav and eleven
 * states into onTryHowTo.
 */
internal class MainActivityLambda6(private val howTo: HowTo, private val model: AppViewModel, private val nav: SettingsNav, private val stateA: MutableState<Boolean>, private val stateB: MutableState<Section>, private val stateC: MutableState<GameView?>, private val stateD: MutableState<Boolean>, private val stateE: MutableState<Pair<Wall, Int>?>, private val stateF: MutableState<GameView?>, private val stateG: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>, private val stateH: MutableState<Boolean>, private val stateI: MutableState<Pair<List<LiveChannel>, Int>?>, private val stateJ: MutableState<Boolean>, private val stateK: MutableState<Boolean>) : () -> Unit {

    /**
     * Passes every captured value in constructor order, so reordering the fields here changes
     * which state each parameter of onTryHowTo receives.
     */
    override fun invoke() {
        onTryHowTo(howTo, model, nav, stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH, stateI, stateJ, stateK)
    }

}

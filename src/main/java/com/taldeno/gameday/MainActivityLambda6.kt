package com.taldeno.gameday

import androidx.compose.runtime.MutableState
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.settings.SettingsNav

/**
 * Zero-argument settings callback that carries the HowTo, view model, SettingsNav and eleven
 * states into onSettingsAction.
 */
internal class MainActivityLambda6(private val howTo: HowTo, private val model: AppViewModel, private val nav: SettingsNav, private val stateA: MutableState<*>, private val stateB: MutableState<*>, private val stateC: MutableState<*>, private val stateD: MutableState<*>, private val stateE: MutableState<*>, private val stateF: MutableState<*>, private val stateG: MutableState<*>, private val stateH: MutableState<*>, private val stateI: MutableState<*>, private val stateJ: MutableState<*>, private val stateK: MutableState<*>) : () -> Any {

    /**
     * Passes every captured value in constructor order, so reordering the fields here changes
     * which state each parameter of onSettingsAction receives.
     */
    override fun invoke(): Any {
        return onSettingsAction(howTo, model, nav, stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH, stateI, stateJ, stateK)
    }

}

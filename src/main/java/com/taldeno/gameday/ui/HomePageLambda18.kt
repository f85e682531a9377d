/*
 * Holds every argument of one home page composition. When invoked, it hands them, with the
 * composer and the changed bits, to homePageRestart, so that composition can run again with the
 * same inputs.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import com.taldeno.gameday.home.HomeWorld
import com.taldeno.gameday.home.HowToRow

// Restarts the home page composition with the captured arguments.
class HomePageLambda18(
    val world: HomeWorld,
    val flag: Boolean,
    val list: List<*>,
    val list2: List<*>,
    val map: Map<*, *>,
    val list3: List<*>,
    val function1: Function1<*, *>,
    val howToRow: HowToRow,
    val nav: HomeNav,
    val actions: HomeActions,
    val function12: Function1<*, *>,
    val function0: Function0<*>,
    val function02: Function0<*>,
    val cogReturn: CogReturn,
    val function13: Function1<*, *>,
    val function3: Function3<*, *, *, *>,
    val flag2: Boolean,
    val i: Int,
    val i2: Int,
    val i3: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // The arguments keep the order in which they are stored, with composer and changed last.
        return homePageRestart(world, flag, list, list2, map, list3, function1, howToRow, nav, actions, function12, function0, function02, cogReturn, function13, function3, flag2, i, i2, i3, composer, changed)
    }
}

/*
 * Holds sixteen values and forwards them to showPageLambda32 when it is called as a Function2 with
 * a Composer and an Int change mask. The fields go first, in declaration order, followed by those
 * two arguments, and its result is returned as is.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.VodItem

class ShowPageKtExternalSyntheticLambda32(
    val `f$0`: VodItem,
    val `f$1`: SeriesDetails,
    val `f$2`: Boolean,
    val `f$3`: Int,
    val `f$4`: String,
    val `f$5`: Boolean,
    val `f$6`: FocusRequester,
    val `f$7`: FocusRequester,
    val `f$8`: Function0<*>,
    val `f$9`: Function0<*>,
    val `f$10`: Modifier,
    val `f$11`: Function2<*, *, *>,
    val `f$12`: Function2<*, *, *>,
    val `f$13`: Int,
    val `f$14`: Int,
    val `f$15`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Arguments are matched by position, so adding, removing or reordering a field must follow
     * showPageLambda32's parameter list exactly.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return showPageLambda32(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, composer, changed)
    }
}

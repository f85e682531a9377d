/*
 * Captures thirteen values, among them a list, a map, an Episode, a VodModel and five MutableState
 * holders. When it is invoked with a LazyListScope, it replays them into showPageLambda6 and
 * returns that call's result.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.VodItem

class ShowPageKtExternalSyntheticLambda6(
    val `f$0`: List<*>,
    val `f$1`: Map<*, *>,
    val `f$2`: Int?,
    val `f$3`: Episode,
    val `f$4`: ShowTarget,
    val `f$5`: VodModel,
    val `f$6`: VodItem,
    val `f$7`: List<*>,
    val `f$8`: MutableState<*>,
    val `f$9`: MutableState<*>,
    val `f$10`: MutableState<*>,
    val `f$11`: MutableState<*>,
    val `f$12`: MutableState<*>,
) : Function1<LazyListScope, Any?> {

    /**
     * The scope is passed last, after the fields in declaration order.
     */
    override fun invoke(scope: LazyListScope): Any? {
        return showPageLambda6(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, scope)
    }
}

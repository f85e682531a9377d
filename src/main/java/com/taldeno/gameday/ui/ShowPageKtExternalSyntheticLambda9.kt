/*
 * Bundles twenty-two values, including a Context, TrackPrefs, an MtLanguage, two Function1
 * callbacks, four State holders and four MutableState holders. When it is called with a
 * LazyListScope, it hands all of them and that scope to showPageLambda9 and returns its result.
 */
package com.taldeno.gameday.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.tracks.translate.MtLanguage

/**
 * Generic fields use star projections, so their element and value types are not fixed here. Field
 * order f$0 through f$21 must match showPageLambda9's parameters.
 */
class ShowPageKtExternalSyntheticLambda9(
    val `f$0`: List<*>,
    val `f$1`: MtLanguage,
    val `f$2`: VodItem,
    val `f$3`: SeriesDetails,
    val `f$4`: ShowTarget,
    val `f$5`: Episode,
    val `f$6`: VodModel,
    val `f$7`: VodItem,
    val `f$8`: List<*>,
    val `f$9`: Context,
    val `f$10`: String,
    val `f$11`: Function1<*, *>,
    val `f$12`: Function1<*, *>,
    val `f$13`: State<*>,
    val `f$14`: State<*>,
    val `f$15`: State<*>,
    val `f$16`: TrackPrefs,
    val `f$17`: MutableState<*>,
    val `f$18`: State<*>,
    val `f$19`: MutableState<*>,
    val `f$20`: MutableState<*>,
    val `f$21`: MutableState<*>,
) : Function1<LazyListScope, Any?> {

    /**
     * Every field is a val, so repeated calls pass the same references, though the State contents
     * they point to may change between calls.
     */
    override fun invoke(scope: LazyListScope): Any? {
        return showPageLambda9(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, scope)
    }
}

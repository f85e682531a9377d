/*
 * Function object that forwards each item to filmHold, together with the stored model and menu
 * state, and returns filmHold's nullable action unchanged.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem

internal class NewRowFilmHoldRef(
    private val model: VodModel,
    private val menu: MutableState<VodHold?>,
) : Function1<VodItem, (() -> Unit)?> {
    override fun invoke(item: VodItem): (() -> Unit)? = filmHold(model, menu, item)
}

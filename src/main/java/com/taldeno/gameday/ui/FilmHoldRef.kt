/*
 * Binds a model and menu state once, so each item call returns whatever filmHold gives for that
 * item, possibly no action.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem

internal class FilmHoldRef(
    private val model: VodModel,
    private val menu: MutableState<VodHold?>,
) : (VodItem) -> (() -> Unit)? {
    override fun invoke(item: VodItem): (() -> Unit)? =
        filmHold(model, menu, item)
}

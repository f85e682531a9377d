/*
 * A click handler object for one season row. It makes season n the picked one and tells the model.
 * It then sets openList, whose effect on the show page moves focus into that season's episode
 * list.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem

internal class SeasonRowPick(
    private val n: Int,
    private val model: VodModel,
    private val item: VodItem,
    private val picked: MutableState<Int>,
    private val openList: MutableState<Boolean>,
) : Function0<Unit> {

    /**
     * The selection is set before the season is reported to the model, and the episode list opens
     * only afterwards.
     */
    override fun invoke() {
        picked.value = n
        model.viewSeason(item.id, n)
        openList.value = true
    }
}

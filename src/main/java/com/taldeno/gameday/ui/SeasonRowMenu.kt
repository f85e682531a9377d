/*
 * A long-press handler object for one season row. It holds the page state the season menu needs
 * and forwards it, with the season number last, to showDetailsScreenSeasonMenu. That function sets
 * menuFrom to the rail and fills menu.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.VodItem

/**
 * Opens the season menu for season n, using the episodes grouped by season and the full episode
 * list; menuFrom and menu are passed so the menu can record where it was opened.
 */
internal class SeasonRowMenu(
    private val n: Int,
    private val seasons: Map<Int, List<Episode>>,
    private val model: VodModel,
    private val menuFrom: MutableState<ShowArea>,
    private val item: VodItem,
    private val all: List<Episode>,
    private val menu: MutableState<VodHold?>,
) : Function0<Unit> {

    override fun invoke() {
        showDetailsScreenSeasonMenu(seasons, model, menuFrom, item, all, menu, n)
    }
}

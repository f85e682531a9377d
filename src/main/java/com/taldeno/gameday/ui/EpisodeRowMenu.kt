/*
 * Click handler for one episode's menu. On every click it passes the same captured model, menu
 * states, series item, episode list and episode to showDetailsScreenEpisodeMenu.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.VodItem

/**
 * Opens the menu for this episode; menuFrom and menu are handed over so the menu state records its
 * origin and its contents.
 */
internal class EpisodeRowMenu(
    private val ep: Episode,
    private val model: VodModel,
    private val menuFrom: MutableState<ShowArea>,
    private val item: VodItem,
    private val all: List<Episode>,
    private val menu: MutableState<VodHold?>,
) : Function0<Unit> {

    override fun invoke() {
        // The states are the caller's own objects, so whatever the menu writes into them is seen
        // by the screen that owns them.
        showDetailsScreenEpisodeMenu(model, menuFrom, item, all, menu, ep)
    }
}

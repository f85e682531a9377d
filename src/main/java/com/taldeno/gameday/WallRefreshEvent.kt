/*
 * Holds an F1 event id and fetches that weekend directly from espn when invoked.
 */
package com.taldeno.gameday

import com.taldeno.gameday.walls.F1Weekend

internal class WallRefreshEvent(private val model: AppViewModel, private val id: String) {
    suspend operator fun invoke(): F1Weekend? = model.espn.f1Event(id)
}

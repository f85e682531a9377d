/*
 * Looks up one F1 weekend by id, running the fetch inside model.feed.guarded.
 */
package com.taldeno.gameday

import com.taldeno.gameday.walls.F1Weekend

internal class WallRefresh2(private val model: AppViewModel) {
    suspend operator fun invoke(id: String): F1Weekend? = model.feed.guarded { model.espn.f1Event(id) }
}

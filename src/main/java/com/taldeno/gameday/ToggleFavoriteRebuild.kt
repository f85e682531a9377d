/*
 * Delegates straight to the view model's rebuild, doing nothing else.
 */
package com.taldeno.gameday

@Suppress("unused")
internal suspend fun AppViewModel.toggleFavoriteRebuild() {
    rebuild()
}

/*
 * Wraps an AppViewModel as a function that forwards a single id to toggleFavorite.
 */
package com.taldeno.gameday


private class ToggleFavoriteRef(private val receiver: AppViewModel) : (String) -> Unit {
    override fun invoke(id: String) = receiver.toggleFavorite(id)
}

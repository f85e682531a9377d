/*
 * Function object that forwards each String argument to the view model's toggleFavorite.
 */
package com.taldeno.gameday

internal class FavoriteToggler(vm: AppViewModel) : (String) -> Unit by vm::toggleFavorite

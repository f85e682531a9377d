package com.taldeno.gameday

/** Which way to move a favorite: one step up, one step down, or to the top. */
enum class FavoriteMove { UP, DOWN, TOP }

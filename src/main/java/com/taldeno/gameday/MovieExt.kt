package com.taldeno.gameday

/** The container extension of the movie, or null when its details are unavailable. */
internal suspend fun VodModel.movieExt(id: Long): String? = movie(id)?.ext

package com.taldeno.gameday.data

/** Series details sheet metadata. */
data class SeriesDetails(
    val plot: String,
    val cast: String,
    val genre: String,
    val released: String,
    val backdrop: String?,
    val rating: Double?,
    /** Episodes grouped by season number. */
    val seasons: Map<Int, List<Episode>>,
)

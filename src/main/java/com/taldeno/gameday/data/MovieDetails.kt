/*
 * Holds a movie's details for the sheet. listedOnly sets every text to an empty string, the length
 * to 0, and backdrop and rating to null, keeping only the extension.
 */
package com.taldeno.gameday.data

/** Movie details sheet metadata. */
data class MovieDetails(
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String,
    val releaseDate: String,
    val durationSecs: Long,
    val backdrop: String?,
    val rating: Double?,
    /** Container extension of the stream, e.g. "mp4". */
    val ext: String,
) {
    companion object {
        /** What a listing alone tells: the extension, no texts, no length. */
        fun listedOnly(ext: String) = MovieDetails("", "", "", "", "", 0L, null, null, ext)
    }
}

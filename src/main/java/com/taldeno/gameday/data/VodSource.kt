package com.taldeno.gameday.data

/** A VOD library: categories, titles, details and play URLs. */
interface VodSource {

    /** Whether this library is stored on this device. */
    val local: Boolean get() = false

    suspend fun categories(kind: VodKind): List<VodCategory>

    /** Titles of one category. */
    suspend fun items(kind: VodKind, categoryId: String): List<VodItem>

    suspend fun series(id: Long): SeriesDetails?

    suspend fun movie(id: Long): MovieDetails?

    fun movieUrl(id: Long, ext: String): String

    fun episodeUrl(id: Long, ext: String): String
}

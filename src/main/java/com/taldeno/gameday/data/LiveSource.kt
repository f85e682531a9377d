package com.taldeno.gameday.data

/**
 * What the live-TV tab needs from whatever backs it.
 */
interface LiveSource {
    /** Both categories and channels in one download. */
    suspend fun download(): LiveList

    /** [download], unless a source can tell that its lists have not changed. */
    suspend fun downloadIfChanged(): LiveList? = download()

    /** The provider's whole guide, where it publishes one. */
    fun fullGuide(): GuideSource?

    /** Whether this source offers catch-up. */
    val catchUp: Boolean

    /** The URLs that need credentials. */
    val urls: StreamUrls

    /** The current and next programmes for channel [id]. */
    suspend fun nowNext(id: Long): List<GuideListing>
}

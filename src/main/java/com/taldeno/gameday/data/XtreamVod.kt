package com.taldeno.gameday.data

/**
 * The Xtream panel's catalogue, behind the [VodSource] seam; a thin adapter over [VodClient].
 *
 * The catalogue is read through [client] while playback URLs are built by [streams].
 */
class XtreamVod(
    private val client: VodClient,
    private val streams: VodClient = client,
) : VodSource {
    override suspend fun categories(kind: VodKind) = client.categories(kind)
    override suspend fun items(kind: VodKind, categoryId: String) = client.items(kind, categoryId)
    override suspend fun movie(id: Long) = client.movie(id)
    override suspend fun series(id: Long) = client.series(id)
    /**
     * Only URL building goes to streams; every catalogue read above uses client, which may be a
     * different server.
     */
    override fun movieUrl(id: Long, ext: String) = streams.movieUrl(id, ext)
    override fun episodeUrl(id: Long, ext: String) = streams.episodeUrl(id, ext)
}

package com.taldeno.gameday.data

import okhttp3.OkHttpClient

/**
 * An Xtream panel as a single live and VOD source.
 *
 * Live playback URLs come from [urls]; VOD URLs are built by the VOD client for the
 * stream server, taking the container extension of each item.
 */
class XtreamSource(
    creds: Creds,
    http: OkHttpClient,
    /** The server that serves the streams; defaults to [creds]. */
    streamCreds: Creds = creds,
) : LiveSource, VodSource {
    private val live = XtreamClient(creds, http)
    private val vod = VodClient(creds, http)
    /**
     * A second client is built only when the stream server differs, so both roles share one client
     * in the common case.
     */
    private val vodStreams = if (streamCreds != creds) VodClient(streamCreds, http) else vod

    /**
     * Live URLs use the stream server, not the catalogue server in creds.
     */
    override val urls: StreamUrls = XtreamUrls(streamCreds)
    /**
     * Always true for an Xtream panel, whatever the account.
     */
    override val catchUp: Boolean get() = true

    override suspend fun download(): LiveList = live.liveChannels()

    override suspend fun nowNext(id: Long): List<GuideListing> = live.nowNextListings(id)

    override fun fullGuide(): GuideSource? = live.guideSource()

    override suspend fun categories(kind: VodKind): List<VodCategory> = vod.categories(kind)

    override suspend fun items(kind: VodKind, categoryId: String): List<VodItem> = vod.items(kind, categoryId)

    override suspend fun movie(id: Long): MovieDetails = vod.movie(id)

    override suspend fun series(id: Long): SeriesDetails = vod.series(id)

    /**
     * Playback URLs point at the stream server, while details and listings come from the catalogue
     * client vod.
     */
    override fun movieUrl(id: Long, ext: String): String = vodStreams.movieUrl(id, ext)

    override fun episodeUrl(id: Long, ext: String): String = vodStreams.episodeUrl(id, ext)
}

package com.taldeno.gameday.data

/**
 * A guide transport: how the guide is fetched.
 */
interface GuideSource {
    /**
     * Fetches the guide, conditionally on the [etag] / [modified] of an earlier fetch when given.
     */
    fun fetch(etag: String?, modified: String?): GuideResponse
}

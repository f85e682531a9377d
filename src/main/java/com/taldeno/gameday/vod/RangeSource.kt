/*
 * Abstracts reading one byte range of a URL into a RangeReply.
 */
package com.taldeno.gameday.vod

interface RangeSource {
    fun read(url: String, from: Long, length: Long, onOpen: (() -> Unit) -> Unit): RangeReply
}

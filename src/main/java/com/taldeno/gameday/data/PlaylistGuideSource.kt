package com.taldeno.gameday.data

import java.io.IOException

/**
 * The guide from the playlist's own guide addresses.
 */
class PlaylistGuideSource(
    private val urls: () -> List<String>,
    private val shiftSeconds: () -> Long,
    /** One address, one try. [etag] is sent only with the address it was read against. */
    private val get: (url: String, etag: String?, modified: String?) -> GuideResponse,
) : GuideSource {

    override fun fetch(etag: String?, modified: String?): GuideResponse {
        val all = urls()
        if (all.isEmpty()) return GuideResponse(404)
        val shift = shiftSeconds()
        // Only a single address gets the stored etag and modified date, so an unchanged guide can
        // still answer without a body.
        if (all.size == 1) {
            val r = get(all[0], etag, modified)
            return GuideResponse(r.code, r.etag, r.modified, r.body, shiftSeconds = shift, onClose = r::close)
        }
        // More than one: the first to answer leads, and the rest are only fetched as the reader
        // reaches them.
        var failedCode = 0
        var firstError: IOException? = null
        var index = 0
        val tried = all.iterator()
        while (tried.hasNext()) {
            index++
            val url = tried.next()
            val r = try {
                get(url, null, null)
            } catch (e: IOException) {
                if (firstError == null) firstError = e
                continue
            }
            if (r.code == 200 && r.body != null) {
                // The rest are opened only if the reader turns to them.
                // everything NOT yet tried, in order
                val remaining = all.drop(index).iterator()
                val merged = MergedXmltv(r) {
                    // One list at a time, and failures skipped.
                    while (remaining.hasNext()) {
                        // A later address that throws or answers without a body is closed or
                        // passed over, and a merged guide never fails because of it.
                        val next = runCatching { get(remaining.next(), null, null) }.getOrNull() ?: continue
                        if (next.code == 200 && next.body != null) return@MergedXmltv next
                        next.close()
                    }
                    null
                }
                return GuideResponse(200, body = merged, shiftSeconds = shift, onClose = merged::close)
            }
            // Only the first non-200 code is kept, so the reply reflects the earliest answer.
            if (failedCode == 0) failedCode = r.code
            r.close()
        }
        // Throwing happens only when no address gave any HTTP answer; one answered code is
        // returned even if others threw.
        if (failedCode == 0) throw (firstError ?: IOException("no guide answered"))
        return GuideResponse(failedCode)
    }
}

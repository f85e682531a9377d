/*
 * Wraps a media3 DataSource.Factory so each source it creates opens URIs whose path contains
 * "/timeshift" through the redirect target remembered for that URI. If that open throws an
 * IOException, it drops the entry and opens the original URI. Other URIs, reads, closes and
 * listeners pass straight to the inner source. Every source shares one map.
 */
package com.taldeno.gameday.catchup

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Remember where catch-up URLs lead.
 *
 * The redirect target of a timeshift URL is reused on the next open of that
 * URL, and forgotten as soon as opening it fails.
 */
class TimeshiftRedirects(
    private val upstream: DataSource.Factory,
    private val resolved: MutableMap<Uri, Uri> = ConcurrentHashMap(),
) : DataSource.Factory {

    override fun createDataSource(): DataSource = Source(upstream.createDataSource())

    private inner class Source(private val inner: DataSource) : DataSource {
        override fun open(dataSpec: DataSpec): Long {
            val uri = dataSpec.uri
            if (!isCatchUp(uri)) return inner.open(dataSpec)
            val cached = resolved[uri]
            if (cached != null) {
                try {
                    return inner.open(dataSpec.withUri(cached))
                } catch (e: IOException) {
                    resolved.remove(uri)
                    // Closes the failed attempt before the same inner source is opened again with
                    // the original URI.
                    runCatching { inner.close() }
                }
            }
            val length = inner.open(dataSpec)
            // Only a URI that differs from the requested one is stored, so unredirected opens add
            // nothing.
            val final = inner.uri?.takeIf { it != uri }
            if (final != null) {
                // When the map reaches MAX (8) entries, all of them are dropped rather than
                // evicting one.
                if (resolved.size >= MAX) resolved.clear()
                resolved[uri] = final
            }
            return length
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int) =
            inner.read(buffer, offset, length)

        override fun getUri(): Uri? = inner.uri
        override fun getResponseHeaders() = inner.responseHeaders
        override fun addTransferListener(transferListener: TransferListener) =
            inner.addTransferListener(transferListener)

        override fun close() = inner.close()
    }

    private companion object {
        const val MAX = 8
        fun isCatchUp(uri: Uri) = uri.path?.contains("/timeshift") == true
    }
}

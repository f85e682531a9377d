/*
 * Media3 source that streams one Ring segment, chosen by the number at the end of a URI built by
 * uriOf. open asks the ring where to start and for an optional prefix; read hands out that prefix
 * first, then reads the ring from pos onward. close always releases this source from the ring, but
 * ends the transfer only if open got far enough to start it.
 */
package com.taldeno.gameday.timeshift

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

/** Serves one ring segment; the prefix handed out by the ring is read before the ring itself. */
class RingDataSource(private val ring: Ring) : BaseDataSource(/* isNetwork= */ false) {

    private var uri: Uri? = null
    private var seg = -1
    private var pos = 0L
    private var prefix: ByteArray? = null
    private var prefixAt = 0
    /** Own flag, not uri's null-ness, so transferEnded() pairs with transferStarted(). */
    private var opened = false

    override fun getUri(): Uri? = uri

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        seg = segmentOf(dataSpec.uri)
        transferInitializing(dataSpec)
        val r = ring.open(this, seg, dataSpec.position)
        pos = r.start
        prefix = r.prefix
        prefixAt = 0
        opened = true
        transferStarted(dataSpec)
        // Length stays unknown; the end comes when ring.read returns -1.
        return C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        prefix?.let { p ->
            val n = minOf(length, p.size - prefixAt)
            System.arraycopy(p, prefixAt, buffer, offset, n)
            prefixAt += n
            if (prefixAt >= p.size) prefix = null
            return n
        }
        val n = ring.read(this, seg, pos, buffer, offset, length)
        if (n == -1) return C.RESULT_END_OF_INPUT
        pos += n
        bytesTransferred(n)
        return n
    }

    override fun close() {
        ring.release(this)
        if (opened) {
            opened = false
            transferEnded()
        }
        uri = null
    }

    class Factory(private val ring: Ring) : DataSource.Factory {
        override fun createDataSource(): DataSource = RingDataSource(ring)
    }

    companion object {
        const val SCHEME = "yagishift"

        fun uriOf(session: Long, seg: Int): Uri = Uri.parse("$SCHEME://$session/$seg")

        /**
         * Missing or non-numeric last segment falls back to segment 0.
         */
        fun segmentOf(uri: Uri): Int = uri.lastPathSegment?.toIntOrNull() ?: 0
    }
}

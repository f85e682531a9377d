/*
 * Wraps each upstream media source so that a read starting at position zero first buffers up to
 * ErrorBody.PREFIX bytes and passes them to ErrorBody.judge. If those bytes look like an error
 * page or message, ProviderErrorBody is thrown. Otherwise the buffered bytes are replayed to the
 * caller before reads pass through to the inner source. open must run before read, since it
 * captures the Content-Type and decides whether to look.
 */
package com.taldeno.gameday.data

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

class ErrorBodyCheck(private val upstream: DataSource.Factory) : DataSource.Factory {

    override fun createDataSource(): DataSource = Source(upstream.createDataSource())

    private class Source(private val inner: DataSource) : DataSource {
        private var type: String? = null
        private var look = false
        // The sniffed prefix awaiting replay; heldAt is the replay cursor and heldLen its end.
        private var held: ByteArray? = null
        private var heldAt = 0
        private var heldLen = 0
        private var heldIsAll = false

        override fun addTransferListener(transferListener: TransferListener) = inner.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            // Drops any prefix left from an earlier open so it never leaks into this request.
            held = null
            val length = inner.open(dataSpec)
            type = inner.responseHeaders.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value?.firstOrNull()
            look = ErrorBody.worthALook(type, dataSpec.position)
            return length
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (look) {
                look = false
                val comeBack = ByteArray(ErrorBody.PREFIX)
                val (got, ended) = ErrorBody.readStart(comeBack) { b, off, len -> inner.read(b, off, len) }
                ErrorBody.judge(type, comeBack, got, ended)?.let { throw ProviderErrorBody(it.said) }
                held = comeBack
                heldAt = 0
                heldLen = got
                heldIsAll = ended
            }
            val replay = held
            if (replay != null) {
                if (heldAt < heldLen) {
                    // With 1024 bytes held and a request for 300, this returns 300 and the next
                    // call resumes at byte 300.
                    val n = minOf(length, heldLen - heldAt)
                    replay.copyInto(buffer, offset, heldAt, heldAt + n)
                    heldAt += n
                    return n
                }
                held = null
                // The sniff already reached end of input, so the inner source is not read again.
                if (heldIsAll) return C.RESULT_END_OF_INPUT
            }
            return inner.read(buffer, offset, length)
        }

        override fun getUri() = inner.uri

        override fun getResponseHeaders() = inner.responseHeaders

        override fun close() {
            look = false
            held = null
            inner.close()
        }
    }
}

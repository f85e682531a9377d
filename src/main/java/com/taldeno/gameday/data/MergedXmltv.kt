package com.taldeno.gameday.data

import java.io.IOException
import java.io.InputStream

/**
 * Several guide responses read as one XMLTV stream. Parts without a `<tv` root
 * are skipped, each part's closing root is cut off, and a single `</tv>` closes
 * the whole once the last part has been read.
 */
class MergedXmltv(
    first: GuideResponse,
    /** The next part, opened only when this one ends; `null` when there are no more. */
    private val next: () -> GuideResponse?,
) : InputStream() {
    private var part: GuideResponse? = first
    /**
     * The first response must carry a body; a missing one throws here.
     */
    private var input: InputStream? = Xmltv.unpacked(first.body!!)
    private val buf = ByteArray(64 * 1024)
    private var start = 0
    private var end = 0
    private var partDone = false

    private var checked = false
    private var emittedAny = false
    private var finished = false

    /** What closes the guide: written once, after the last part. */
    private var closing: ByteArray? = null
    private var closingAt = 0

    override fun read(): Int {
        val one = ByteArray(1)
        // Masks to 0..255 so a byte of 0xff is not taken for end of stream.
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        while (true) {
            // Once set, only the shared closing tag is written, then -1 for good.
            closing?.let {
                if (closingAt >= it.size) return -1
                val n = minOf(len, it.size - closingAt)
                System.arraycopy(it, closingAt, b, off, n)
                closingAt += n
                return n
            }
            if (finished) return -1

            if (!checked) {
                // Buffers up to ROOT_WINDOW bytes, or the whole part if shorter, before deciding
                // whether it is a guide.
                fillTo(ROOT_WINDOW)
                checked = true
                // A part without a guide root (an error page, say) is skipped.
                if (!hasRoot()) {
                    nextPart()
                    continue
                }
                // Tracks whether any part was emitted; with none, no closing tag is written and
                // the stream is empty.
                emittedAny = true
            }

            // While a part is still being read its tail is held back, so that its
            // closing tag can be cut off once the part ends.
            val safe = if (partDone) end else end - TAIL
            if (safe > start) {
                val n = minOf(len, safe - start)
                System.arraycopy(buf, start, b, off, n)
                start += n
                return n
            }
            if (partDone) {
                nextPart()
            } else {
                readMore()
            }
        }
    }

    private fun fillTo(want: Int) {
        // Stops early at end of part, so a short part is checked on what it has.
        while (!partDone && end - start < want) readMore()
    }

    private fun readMore() {
        if (start > 0) {
            // Compacts the unread bytes to the front so the buffer always has room after them.
            System.arraycopy(buf, start, buf, 0, end - start)
            end -= start
            start = 0
        }
        val n = input!!.read(buf, end, buf.size - end)
        if (n < 0) {
            partDone = true
            // A part that ends before the root check has run is judged here.
            if (checked || hasRoot()) trimClosing()
        } else {
            end += n
        }
    }

    /** Is there a `<tv` root element in the buffered bytes? */
    private fun hasRoot(): Boolean {
        val needle = "<tv".toByteArray()
        outer@ for (i in start..end - needle.size) {
            for (j in needle.indices) if (buf[i + j] != needle[j]) continue@outer
            // A match at the very end of the buffer counts as a root.
            val next = if (i + needle.size < end) buf[i + needle.size].toInt().toChar() else '>'
            // `<tv>` or `<tv attribute="…">`, never `<tvFoo>`.
            if (next == '>' || next == '/' || next.isWhitespace()) return true
        }
        return false
    }

    /**
     * Cuts the closing root off a finished part: a self-closed `<tv …/>` or a
     * trailing `</tv>`. A part that ends in neither fails the load.
     */
    private fun trimClosing() {
        var last = end
        while (last > start && buf[last - 1].toInt().toChar().isWhitespace()) last--
        if (last - start >= 2 && buf[last - 1] == '>'.code.toByte() && buf[last - 2] == '/'.code.toByte()) {
            // Self-closed `<tv …/>`, possibly with attributes: cut back to its `<`.
            var lt = last - 1
            // Scans back from the final '>' to its '<' so attributes between are dropped.
            while (lt >= start && buf[lt] != '<'.code.toByte()) lt--
            val tv = "tv".toByteArray()
            if (lt >= start && lt + 1 + tv.size <= end &&
                buf[lt + 1] == tv[0] &&
                buf[lt + 2] == tv[1]
            ) {
                end = lt
                return
            }
            throw IOException("a guide stopped before its end")
        }
        // Closing tag `</tv>`, possibly with whitespace before its `>`.
        if (last - 1 >= start && buf[last - 1] == '>'.code.toByte()) {
            var tail = last - 2
            while (tail >= start && buf[tail].toInt().toChar().isWhitespace()) tail--
            val close = "</tv".toByteArray()
            val at = tail - close.size + 1
            // Accepts "</tv>" or "</tv  >"; anything else after the last element is treated as a
            // truncated part.
            if (at >= start && close.indices.all { buf[at + it] == close[it] }) {
                end = at
                return
            }
        }
        throw IOException("a guide stopped before its end")
    }

    private fun nextPart() {
        // Releases the finished response before asking for the next, so only one is open at a
        // time.
        part?.close()
        part = null
        input = null
        start = 0
        end = 0
        partDone = false
        checked = false
        val response = next()
        if (response == null) {
            finished = true
            // Written only after at least one root was kept, so a run of skipped parts yields no
            // orphan closing tag.
            if (emittedAny) closing = "\n</tv>\n".toByteArray()
            return
        }
        part = response
        input = Xmltv.unpacked(response.body!!)
    }

    override fun close() {
        part?.close()
        part = null
        // Later reads return -1 without touching next.
        finished = true
    }

    private companion object {
        /** How far into a part the `<tv` root is looked for. */
        const val ROOT_WINDOW = 8192

        /** Bytes held back at the end of a part that is still being read. */
        const val TAIL = 512
    }
}

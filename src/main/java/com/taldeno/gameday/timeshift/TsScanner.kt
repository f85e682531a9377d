/*
 * Parses MPEG transport packets fed one at a time to packet, follows PID 0 to the PMT pid, and
 * reassembles PMT sections to learn the elementary pids and choose the one pid to index. Stream
 * packets reach readEs only after a PMT has been parsed. readEs reports each PES timestamp. For
 * the index pid it either keys the PES at once or opens a byte search that can span later packets;
 * search, classify and isISlice settle that search. All state lives in the instance, so one
 * scanner must see the packets in stream order.
 */
package com.taldeno.gameday.timeshift

import java.io.IOException

/**
 * MPEG-TS scanner. Follows the PAT and PMT, reports every PES timestamp, ships the PAT and PMT
 * packets as headers, and finds keyframes on the index pid so the byte offset recorded is the
 * offset of the packet that starts the keyframe's PES.
 */
class TsScanner(private val listener: Listener) {

    enum class Codec { H264, HEVC, MPEG2, OTHER_VIDEO, AUDIO_ONLY, UNKNOWN }

    /**
     * Every callback runs synchronously inside packet. The methods have empty defaults, so an
     * implementer overrides only what it needs. An IOException from onDiscontinuity propagates out
     * of packet.
     */
    interface Listener {
        fun onKeyframe(offset: Long, pts: Long) {}
        fun onPes(offset: Long, pts: Long, index: Boolean) {}
        @Throws(IOException::class) fun onDiscontinuity(offset: Long, pts: Long, previous: Long) {}
        fun onHeaders(packets: ByteArray) {}
        fun onKeyMode(allowNonIdr: Boolean) {}
    }

    //   indexPid   the one pid keyframes are searched on.
    //   streams    every elementary pid listed in the PMT.
    private val streams = HashSet<Int>()
    /**
     * Stays -1 until a PMT names a video or audio stream. A 13-bit pid never equals -1, so nothing
     * is indexed before then.
     */
    var indexPid = -1
        private set
    /**
     * Set only by readPat. PMT packets are ignored until a PAT has been read.
     */
    private var pmtPid = -1

    // PMT section reassembly across packets.
    private var pmtSectionLength = 0
    /**
     * pmtSection is null when no section is being assembled, and continuation packets are then
     * dropped.
     */
    private var pmtSectionFill = 0
    private var pmtSection: ByteArray? = null

    // Raw packets of the current PMT section, shipped after the PAT packet as headers.
    private var pmtPackets = ArrayList<ByteArray>()
    private var pat: ByteArray? = null

    // Last headers sent; onHeaders fires only when they change.
    private var headers: ByteArray? = null

    var keyframes = 0
        private set
    /**
     * lastPts is the unwrap reference for every stream pid. lastIndexPts only feeds the
     * discontinuity check on the index pid.
     */
    private var lastPts: Long? = null
    private var lastIndexPts: Long? = null

    var codec: Codec = Codec.UNKNOWN
        private set
    /**
     * Null until decideKeyMode first runs. After that it never changes.
     */
    var allowNonIdr: Boolean? = null
        private set

    /**
     * The search state lets a keyframe decision span packets. zeros counts consecutive zero bytes
     * to spot a start code. A sliceFill of -1 means no slice bytes are being collected. sliceZeros
     * drives emulation-prevention stripping. pesOffset, pesPts and pesRai hold the PES that a key
     * is reported for.
     */
    private var wantNalHeader = false
    private val slice = ByteArray(4)
    private var sliceFill = -1
    private var sliceZeros = 0
    private var zeros = 0
    private var searching = false
    private var searched = 0
    private var pesOffset = 0L
    private var pesPts = 0L
    private var pesRai = false
    // Audio only: a PES within JUMP_BACK after the last audio key is not keyed again.
    private var lastAudioKeyPts: Long? = null

    @Throws(IOException::class)
    fun packet(buf: ByteArray, at: Int, offset: Long) {
        // buf must hold 188 bytes from at. A packet without the sync byte is skipped whole.
        if (buf[at].toInt() != SYNC) return
        val pusi = buf[at + 1].toInt() and 0x40 != 0
        val pid = (buf[at + 1].toInt() and 0x1F shl 8) or (buf[at + 2].toInt() and 0xFF)
        // 01 and 11 carry a payload; 00 and 10 carry none.
        val afc = (buf[at + 3].toInt() ushr 4) and 0x3
        if (afc and 0x1 == 0) return

        var start = at + 4
        // Random access indicator from the adaptation field flags.
        var rai = false
        if (afc and 0x2 != 0) {
            val adLen = buf[start].toInt() and 0xFF
            // The flags byte exists only when the adaptation field length is nonzero.
            if (adLen > 0 && start + 1 < at + 188) rai = buf[start + 1].toInt() and 0x40 != 0
            start += 1 + adLen
        }
        // For example, an adaptation field length of 183 puts start at at+4+184, which is at+188,
        // so no payload is left.
        if (start >= at + 188) return

        // The PAT is read only from a packet that starts a section, so it must fit in one packet.
        if (pid == 0) { if (pusi) readPat(buf, at, start, at + 188); return }
        if (pid == pmtPid) { readPmt(buf, at, start, at + 188, pusi); return }
        if (pid !in streams) return

        readEs(buf, start, at + 188, pid, pusi, rai, offset)
    }

    private fun readPat(buf: ByteArray, at: Int, payloadStart: Int, end: Int) {
        // Skips the pointer_field. The section must then begin with table id 0 and have its 8-byte
        // header in the packet.
        var p = payloadStart + 1 + (buf[payloadStart].toInt() and 0xFF)
        if (p + 8 > end || buf[p].toInt() != 0x00) return
        // Ends before the CRC and is clamped to the packet. For example, a section_length of 13
        // gives sectionEnd = p+12, which after the 8-byte header leaves room for exactly one
        // 4-byte entry.
        val sectionEnd = minOf(p + 3 + (((buf[p + 1].toInt() and 0x0F) shl 8) or (buf[p + 2].toInt() and 0xFF)) - 4, end)
        p += 8
        // Entries are FOUR bytes: program_number, then reserved + pid. The PMT pid is the low 13.
        while (p + 4 <= sectionEnd) {
            val program = ((buf[p].toInt() and 0xFF) shl 8) or (buf[p + 1].toInt() and 0xFF)
            val npid = ((buf[p + 2].toInt() and 0x1F) shl 8) or (buf[p + 3].toInt() and 0xFF)
            p += 4
            // Program 0 is skipped. The first nonzero program is the only one followed.
            if (program == 0) continue
            // A new PMT pid discards the PMT packets gathered for the old one.
            if (npid != pmtPid) { pmtPid = npid; pmtPackets = ArrayList() }
            // The latest PAT packet is kept on every read, so the headers use the newest copy.
            pat = buf.copyOfRange(at, at + 188)
            return
        }
    }

    private fun readPmt(buf: ByteArray, at: Int, payloadStart: Int, end: Int, pusi: Boolean) {
        // Every packet of the section is kept, not just the first.
        val packet = buf.copyOfRange(at, at + 188)
        var s = payloadStart

        if (pusi) {
            s += 1 + (buf[s].toInt() and 0xFF)   // pointer_field
            if (s + 3 > end) return
            // section_length plus the 3 header bytes. For example, 0x017 gives 26 bytes to buffer.
            pmtSectionLength = 3 + (((buf[s + 1].toInt() and 0x0F) shl 8) or (buf[s + 2].toInt() and 0xFF))
            pmtSection = ByteArray(pmtSectionLength); pmtSectionFill = 0
            pmtPackets = arrayListOf(packet)
        } else {
            // No section start seen yet, so there is nothing to continue.
            if (pmtSection == null) return
            pmtPackets.add(packet)
        }

        val sec = pmtSection ?: return
        // Bounded by both the packet's remaining payload and the bytes still missing, so stuffing
        // after the section end is never copied.
        val take = minOf(end - s, pmtSectionLength - pmtSectionFill)
        System.arraycopy(buf, s, sec, pmtSectionFill, take)
        pmtSectionFill += take
        if (pmtSectionFill < pmtSectionLength) return
        // Cleared so that further continuation packets are ignored until the next section start.
        pmtSection = null

        parsePmt(sec)

        // Headers: the PAT packet followed by every packet of the PMT section.
        val patNow = pat ?: return
        val blob = ByteArray(188 + pmtPackets.size * 188)
        System.arraycopy(patNow, 0, blob, 0, 188)
        pmtPackets.forEachIndexed { i, p -> System.arraycopy(p, 0, blob, (1 + i) * 188, 188) }
        // A resent, unchanged PAT and PMT pair does not fire onHeaders again.
        if (headers?.contentEquals(blob) != true) { headers = blob; listener.onHeaders(blob) }
    }

    private fun parsePmt(s: ByteArray) {
        // Needs table id 2 and at least 16 bytes, the 12-byte fixed header plus the CRC.
        if (s.size < 16 || s[0].toInt() != 0x02) return
        val programInfoLength = ((s[10].toInt() and 0x0F) shl 8) or (s[11].toInt() and 0xFF)
        var p = 12 + programInfoLength
        val sectionEnd = s.size - 4   // crc_32
        var bestCodec = Codec.UNKNOWN
        var bestPid = -1; var bestAudio = -1
        val found = HashSet<Int>()
        // Each entry is a 5-byte stream header followed by esInfoLength bytes of descriptors.
        while (p + 5 <= sectionEnd) {
            val type = s[p].toInt() and 0xFF
            val pid = ((s[p + 1].toInt() and 0x1F) shl 8) or (s[p + 2].toInt() and 0xFF)
            val esInfoLength = ((s[p + 3].toInt() and 0x0F) shl 8) or (s[p + 4].toInt() and 0xFF)
            found.add(pid)
            // The first video stream in table order wins; the first audio stream is the fallback.
            videoCodecOf(type)?.let { if (bestPid < 0) { bestPid = pid; bestCodec = it } }
            // Stream type 0x06 counts as audio only when hasAudioDescriptor finds a matching tag.
            // Its range is clamped to sectionEnd.
            if (bestAudio < 0 && (type in AUDIO_TYPES || (type == 0x06 && hasAudioDescriptor(s, p + 5, minOf(p + 5 + esInfoLength, sectionEnd))))) bestAudio = pid
            p += 5 + esInfoLength
        }
        // Replaced wholesale, so pids missing from a new PMT stop reaching readEs.
        streams.clear(); streams.addAll(found)

        // Video wins over audio. With neither, indexPid is -1 and no keyframes are reported.
        when {
            bestPid >= 0 -> { indexPid = bestPid; codec = bestCodec }
            bestAudio >= 0 -> { indexPid = bestAudio; codec = Codec.AUDIO_ONLY }
            else -> { indexPid = -1; codec = Codec.UNKNOWN }
        }
        // Only H.264 waits for a slice to decide the key mode; every other codec keys on IDR alone.
        if (codec != Codec.H264) decideKeyMode(false)
    }

    /**
     * Only the first call takes effect, so onKeyMode fires at most once per scanner, even if a
     * later PMT changes the codec.
     */
    private fun decideKeyMode(nonIdr: Boolean) {
        if (allowNonIdr != null) return
        allowNonIdr = nonIdr
        listener.onKeyMode(nonIdr)
    }

    @Throws(IOException::class)
    private fun readEs(buf: ByteArray, payloadStart: Int, end: Int, pid: Int, pusi: Boolean, rai: Boolean, offset: Long) {
        var start = payloadStart
        val forIndex = pid == indexPid
        if (pusi) {
            // A new PES on the index pid ends any search still open on the previous one.
            if (forIndex) searching = false
            // Requires the 00 00 01 start code prefix and the 9-byte fixed PES header.
            if (start + 9 > end || buf[start].toInt() != 0 || buf[start + 1].toInt() != 0 ||
                buf[start + 2].toInt() != 1) return
            val headerLength = buf[start + 8].toInt() and 0xFF
            // Bit 0x80 of byte 7 marks a PTS, whose 5 bytes sit at 9 to 13. So start+14 must not
            // pass end, and a PES without a PTS is not reported.
            if (buf[start + 7].toInt() and 0x80 == 0 || start + 14 > end) return
            val pts = unwrapPts(readPts(buf, start + 9))

            if (forIndex) {
                // For example, with prev at 900000 and pts at 700000 the step is -200000, below
                // -90000, so it is a discontinuity. A forward step of 180000 is not.
                lastIndexPts?.let { prev ->
                    // A jump back past JUMP_BACK or ahead past JUMP_AHEAD is a discontinuity.
                    if (pts - prev < -JUMP_BACK || pts - prev > JUMP_AHEAD) {
                        listener.onDiscontinuity(offset, pts, prev)
                        // Reset so that the next audio PES is keyed at once.
                        lastAudioKeyPts = null
                    }
                }
                lastIndexPts = pts
            }
            // Reported for every stream pid, not just indexPid.
            listener.onPes(offset, pts, forIndex)
            if (!forIndex) return

            start += 9 + headerLength
            when (codec) {
                // Every audio PES could be a key; keep at most one per JUMP_BACK.
                Codec.AUDIO_ONLY -> {
                    val prev = lastAudioKeyPts
                    // For example, with prev at 0, a PTS of 45000 is skipped and a PTS of 90000 is
                    // keyed. A PTS below prev is keyed again.
                    if (prev != null && pts - prev < JUMP_BACK && pts >= prev) return
                    lastAudioKeyPts = pts; keyframe(offset, pts)
                }
                // No NAL parsing here; trust the random access indicator.
                Codec.OTHER_VIDEO, Codec.UNKNOWN ->
                    if (rai) keyframe(offset, pts)
                else -> {
                    // For H.264, HEVC and MPEG-2 the decision waits for a deciding start code,
                    // which may arrive in later packets. The key is still reported at this PES's
                    // first packet.
                    searching = true; pesOffset = offset; pesPts = pts; pesRai = rai
                    searched = 0; zeros = 0; wantNalHeader = false; sliceFill = -1
                }
            }
        }
        // On a start packet, start has moved past the PES header. Continuation packets of the
        // index pid feed search while it is open.
        if (forIndex && searching && start < end) search(buf, start, end)
    }

    // Scans the index pid's PES payload for the start code that decides whether the PES starts
    // a keyframe. State carries across packets, so nothing is buffered.
    private fun search(buf: ByteArray, from: Int, end: Int) {
        for (i in from until end) {
            val b = buf[i].toInt() and 0xFF
            if (sliceFill >= 0) {
                // emulation_prevention_three_byte strip: [00 00 03 xx] -> [00 00 xx].
                if (!(b == 0x03 && sliceZeros >= 2)) slice[sliceFill++] = b.toByte()
                sliceZeros = if (b == 0) sliceZeros + 1 else 0
                // Four bytes after stripping are the input isISlice reads.
                if (sliceFill == 4) {
                    searching = false; sliceFill = -1
                    if (nonIdrSlice(isISlice(slice))) keyframe(pesOffset, pesPts)
                    return
                }
            } else {
                if (wantNalHeader) {
                    wantNalHeader = false
                    // H.264 non-IDR slice: collect its header to see whether it is an I-slice.
                    if (codec == Codec.H264 && b and 0x1F == 0x01) { sliceFill = 0; sliceZeros = 0; continue }
                    // Null means a NAL type that decides nothing, so scanning goes on. That byte
                    // then also passes through the zero tracking below.
                    val key = classify(b)
                    if (key != null) { searching = false; if (key) keyframe(pesOffset, pesPts); return }
                }
                when {
                    // zeros of 2 or more also matches the four-byte form 00 00 00 01.
                    b == 0 -> zeros++
                    // 00 00 01: start code, the NAL header follows.
                    b == 1 && zeros >= 2 -> { wantNalHeader = true; zeros = 0 }
                    else -> zeros = 0
                }
            }
        }
        // Give up once SEARCH_LIMIT bytes of this PES have been scanned.
        searched += end - from
        if (searched > SEARCH_LIMIT) searching = false
    }

    private fun nonIdrSlice(iSlice: Boolean): Boolean {
        // An I-slice seen before any IDR switches the scanner to allow non-IDR keys.
        if (iSlice) decideKeyMode(true)
        // Once non-IDR keys are allowed an I-slice is a key; otherwise only the random access
        // indicator counts.
        return if (allowNonIdr == true) iSlice else pesRai
    }

    // --- frame-type classification, by codec ---
    //  H.264   nal_unit_type        5 IDR is a key, 2-4 are not
    //  HEVC    (b>>1)&0x3F          16-21 IRAP is a key, 0-9 are not
    //  MPEG-2  start code value     0xB3 sequence header is a key, 0x00 picture is not
    private fun classify(b: Int): Boolean? = when (codec) {
        // An IDR seen first fixes the mode to IDR-only.
        Codec.H264 -> when (val type = b and 0x1F) {
            5 -> { decideKeyMode(false); true }
            in 2..4 -> false
            else -> null
        }
        // The type is bits 1 to 6 of the first header byte. For example, 0x26 gives 19, a key, and
        // 0x02 gives 1, not a key.
        Codec.HEVC -> when (val type = (b ushr 1) and 0x3F) {
            in 16..21 -> true
            in 0..9 -> false
            else -> null
        }
        // Here the byte after 00 00 01 is the start code value itself.
        Codec.MPEG2 -> when (b) { 0x00 -> false; 0xB3 -> true; else -> null }
        else -> false
    }

    private fun keyframe(offset: Long, pts: Long) { keyframes++; listener.onKeyframe(offset, pts) }

    /**
     * The unwrapped value becomes the reference for the next call, whichever pid it came from.
     */
    private fun unwrapPts(raw: Long): Long = RingMath.unwrap(raw, lastPts).also { lastPts = it }

    companion object {
        const val SYNC = 0x47

        // Bytes of one PES searched before giving up.
        const val SEARCH_LIMIT = 256 * 1024

        // PTS jumps, in 90 kHz ticks, that count as a discontinuity.
        const val JUMP_AHEAD = 900000L
        /**
         * At 90 kHz, JUMP_BACK is 1 s and JUMP_AHEAD is 10 s.
         */
        const val JUMP_BACK = 90000L

        private val AUDIO_TYPES = setOf(0x03, 0x04, 0x0F, 0x11, 0x81, 0x82, 0x87, 0x8A)

        fun videoCodecOf(type: Int): Codec? = when (type) {
            0x1B -> Codec.H264
            0x24 -> Codec.HEVC
            0x01, 0x02 -> Codec.MPEG2
            0x42, 0xEA, 0x10 -> Codec.OTHER_VIDEO
            else -> null
        }

        /**
         * Walks tag and length pairs and returns on the first matching tag. A length that overruns
         * the range ends the loop.
         */
        private fun hasAudioDescriptor(s: ByteArray, from0: Int, to: Int): Boolean {
            var from = from0
            while (from + 2 <= to) {
                when (s[from].toInt() and 0xFF) {
                    0x6A, 0x7A, 0x7B -> return true
                }
                from += 2 + (s[from + 1].toInt() and 0xFF)
            }
            return false
        }

        /**
         * Builds the 33-bit PTS and masks out the marker bits. For example, the bytes 21 00 07 D8
         * 61 give 98304 + 27648 + 48, which is 126000.
         */
        fun readPts(b: ByteArray, at: Int): Long =
            ((b[at].toLong() and 0x0E) shl 29) or ((b[at + 1].toLong() and 0xFF) shl 22) or
                ((b[at + 2].toLong() and 0xFE) shl 14) or ((b[at + 3].toLong() and 0xFF) shl 7) or
                ((b[at + 4].toLong() and 0xFE) shr 1)

        const val SLICE_BYTES = 4

        /** Reads first_mb_in_slice and slice_type from a slice header; true for an I-slice. */
        fun isISlice(b: ByteArray): Boolean {
            // The bit cursor is shared by both ue calls, so the second read starts where the first
            // one stopped.
            var bit = 0
            // Exp-Golomb ue(v): (1 shl zeros) - 1 plus the bits after the leading one.
            fun ue(): Int? {
                var zeros = 0
                while (true) {
                    if (bit >= b.size * 8) return null
                    val one = (b[bit / 8].toInt() ushr (7 - bit % 8)) and 1
                    bit++
                    if (one == 1) break
                    // More than 16 leading zeros, or running past the 32 bits, yields null, and
                    // the slice is then treated as not an I-slice.
                    if (++zeros > 16) return null
                }
                var field = 0
                repeat(zeros) {
                    if (bit >= b.size * 8) return null
                    field = (field shl 1) or ((b[bit / 8].toInt() ushr (7 - bit % 8)) and 1)
                    bit++
                }
                // For example, with leading byte 0xB0, the bit 1 gives 0, then 011 gives (1 shl 1)
                // - 1 + 1, which is slice_type 2.
                return (1 shl zeros) - 1 + field
            }
            // The first value, first_mb_in_slice, is read only to move the cursor past it.
            ue() ?: return false
            val sliceType = ue() ?: return false
            return when (sliceType) { 2, 7 -> true; else -> false }
        }
    }
}

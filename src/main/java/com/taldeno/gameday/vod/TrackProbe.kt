package com.taldeno.gameday.vod

import java.util.Locale

/**
 * Reads a file's real track list from a bag of fetched [Chunks], by driving a parser
 * ([Mkv], [Mp4]) over them — this reads track entries only.
 *
 * Any byte the parsers ask for but haven't fetched yet is returned as a [Probe.Need]: the
 * parser reports where it's looking, and the caller fetches that one range and asks again.
 * Ranges come back as absolute positions in the file, so a fragment from anywhere may serve
 * the next step.
 */
object TrackProbe {
    /** With [settle], answers from what is already fetched instead of asking for more. */
    fun read(chunks: Chunks, fileSize: Long?, settle: Boolean = false): Probe {
        if (!chunks.has(0, 12)) return if (settle) Probe.Done(FileTracks.unknown("too short")) else Probe.Need(0, FIRST, FIRST)
        val head = ByteArray(12) { chunks.at(it.toLong()).toByte() }

        return when {
            head[0].i == 0x1A && head[1].i == 0x45 && head[2].i == 0xDF && head[3].i == 0xA3 ->
                Mkv(chunks, fileSize, settle).read()
            head.ascii(0, 4) == "RIFF" && head.ascii(8, 4).startsWith("AVI") ->
                Probe.Done(FileTracks.unknown("avi"))
            head[0].i == 0x47 && chunks.at(188) == 0x47 ->
                Probe.Done(FileTracks.unknown("ts"))
            head.ascii(4, 4) in MP4_FIRST ->
                Mp4(chunks, fileSize, settle).read()
            else ->
                Probe.Done(FileTracks.unknown("not a film file"))
        }
    }

    /** Extensions whose files aren't probed. */
    fun skips(ext: String?): Boolean = ext?.lowercase(Locale.ROOT)?.trim('.') in SKIPPED

    private val SKIPPED = setOf("avi", "ts", "m2ts", "mts", "m3u8", "flv", "wmv", "mpg", "mpeg", "vob")
    private val MP4_FIRST = setOf("ftyp", "moov", "mdat", "free", "skip", "wide", "pdin", "styp", "uuid")

    /** Size of the first request. */
    const val FIRST = 512 * 1024L
    const val STEP = 64 * 1024L
    const val MAX = 2 * 1024 * 1024L

    private val Byte.i: Int get() = toInt() and 0xFF
    private fun ByteArray.ascii(at: Int, n: Int) = String(this, at, n, Charsets.ISO_8859_1)

    /** A byte the parsers need that hasn't been fetched yet. */
    private class Missing(val pos: Long) : Exception(null, null, false, false)

    /** Reads fetched [Chunks], raising where the bytes aren't there. */
    private open class Bytes(val chunks: Chunks) {
        fun u8(pos: Long): Int = chunks.at(pos).takeIf { it >= 0 } ?: throw Missing(pos)

        fun uint(pos: Long, len: Int): Long {
            var v = 0L
            for (i in 0 until len) v = (v shl 8) or u8(pos + i).toLong()
            return v
        }

        fun str(pos: Long, len: Int): String {
            // Every byte has to be fetched before a buffer of that length is made.
            for (i in 0 until len) u8(pos + i)
            return ByteArray(len) { u8(pos + it).toByte() }.toString(Charsets.UTF_8).trimEnd('\u0000').trim()
        }
    }

    /** Matroska: a tree of id+size boxes, the tracks it's after buried a few levels in. */
    private class Mkv(chunks: Chunks, val fileSize: Long?, val settle: Boolean) : Bytes(chunks) {
        class Bad : Exception(null, null, false, false)

        inner class El(val id: Long, val pos: Long, val data: Long, val size: Long) {
            val end: Long get() = if (size < 0) Long.MAX_VALUE else data + size

            /** The size as a length to read; one that can't be read raises [Bad]. */
            val len: Int get() = if (size in 0..Int.MAX_VALUE.toLong()) size.toInt() else throw Bad()
        }

        /** An element header. An "unknown" size comes back as -1. */
        fun el(pos: Long): El {
            // numberOfLeadingZeros counts 32 bits, so a byte's leading zeros within its 8 bits is
            // that minus 24; minus 23 gives the id length, e.g. 0x1A (0001 1010) gives 27 - 23 = 4
            // bytes. A zero byte gives 9 and is rejected below.
            val idLen = Integer.numberOfLeadingZeros(u8(pos)) - 23
            if (idLen !in 1..<5) throw Bad()
            val id = uint(pos, idLen)

            val dataAt = pos + idLen
            // Same leading-bit rule for the size: 0x81 gives a 1-byte size with value 1, 0x40 0x02
            // a 2-byte size with value 2. Up to 8 bytes are allowed.
            val n = Integer.numberOfLeadingZeros(u8(dataAt)) - 23
            if (n !in 1..<9) throw Bad()
            val mask = 0xFF shr n
            var size = (u8(dataAt) and mask).toLong()
            // A size of all one bits is "unknown": 0xFF alone, or 0x01 followed by seven 0xFF. Any
            // other byte clears the flag.
            var unknown = size == mask.toLong()
            for (i in 1 until n) { val b = u8(dataAt + i); if (b != 0xFF) unknown = false; size = (size shl 8) or b.toLong() }

            return El(id, pos, dataAt + n, if (unknown) -1 else size)
        }

        fun children(parent: El): Sequence<El> = sequence {
            var pos = parent.data
            // A child of unknown size can't be stepped over, so listing stops there instead of
            // looping or running to Long.MAX_VALUE.
            while (pos < parent.end) { val e = el(pos); if (e.size < 0) return@sequence; yield(e); pos = e.end }
        }

        fun read(): Probe = try {
            walk()
        } catch (m: Missing) {
            // Only positions below MAX are fetched on demand; past that, or when settling, the
            // answer is given up.
            if (!settle && m.pos < MAX) Probe.Need(m.pos, STEP, STEP) else Probe.Done(FileTracks.unknown("too big"))
        } catch (e: Bad) {
            Probe.Done(FileTracks.unknown("damaged"))
        }

        private fun walk(): Probe {
            val head = el(0)
            var format = "mkv"
            if (head.size >= 0) {
                need(head)
                children(head).find { it.id == DOC_TYPE }
                    ?.let { if (str(it.data, it.len) == "webm") format = "webm" }
            }

            var segment = el(head.end)
            while (segment.id != SEGMENT) {
                if (segment.size < 0) return Probe.Done(FileTracks.unknown("damaged"))
                segment = el(segment.end)
            }

            var tracksAt: Long? = null          // where the seek head puts the track list

            // An unknown size runs to the end of the file.
            val end = if (segment.size < 0) fileSize ?: Long.MAX_VALUE else segment.end

            var pos = segment.data
            while (pos < end) {
                val e = el(pos)
                when (e.id) {
                    TRACKS -> {
                        // The whole track list has to be fetched before it's read.
                        if (e.size < 0) return Probe.Done(FileTracks.unknown("damaged"))
                        // has() is checked over the header too, since children() rereads element
                        // headers from e.pos onward.
                        if (!chunks.has(e.pos, e.end - e.pos)) {
                            if (e.end > MAX || settle) return Probe.Done(FileTracks.unknown("too big"))
                            val from = firstMissing(e.pos, e.end)
                            // The whole rest of the track list is asked for at once, from the
                            // first hole to its end, rather than in STEP slices.
                            return Probe.Need(from, e.end - from, e.end - from)
                        }
                        return Probe.Done(FileTracks(format, children(e).filter { it.id == TRACK_ENTRY }.mapNotNull { entry(it) }.toList()))
                    }
                    SEEK_HEAD -> if (e.size >= 0) {
                        need(e)
                        // Seek positions are relative to the start of the segment's data, not to
                        // the file.
                        e.where(TRACKS)?.let { tracksAt = segment.data + it }
                    }
                    CLUSTER -> {
                        // Media data starts here: only a seek head pointing further on can still lead to the tracks.
                        val jump = tracksAt ?: return Probe.Done(FileTracks.unknown("no track list"))
                        // A seek target at or before this cluster can't be reached by moving
                        // forward, so the walk would loop; it's treated as no track list.
                        if (jump <= pos) return Probe.Done(FileTracks.unknown("no track list"))
                        if (jump > MAX) return Probe.Done(FileTracks.unknown("too big"))
                        pos = jump
                        continue
                    }
                }
                if (e.size < 0) return Probe.Done(FileTracks.unknown("no track list"))
                // Jump straight to the track list where the seek head gave one further on.
                val jump = tracksAt
                // Only forward jumps are taken, so pos always grows and the loop ends.
                pos = if (jump != null && jump >= e.end) jump else e.end
            }
            return Probe.Done(FileTracks.unknown("no track list"))
        }

        /** Where the seek head points the named child; the last matching entry counts. */
        private fun El.where(id: Long): Long? {
            var position: Long? = null
            for (seek in children(this).filter { it.id == SEEK }) {
                val ids = children(seek).toList()
                val target = ids.find { it.id == SEEK_ID }?.let { uint(it.data, it.len) }
                val at = ids.find { it.id == SEEK_POSITION }?.let { uint(it.data, it.len) }
                if (target == id && at != null) position = at
            }
            return position
        }

        private fun need(e: El) { if (!chunks.has(e.data, e.size)) throw Missing(firstMissing(e.data, e.end)) }

        private fun firstMissing(from: Long, to: Long): Long {
            var pos = from
            // chunks.at returns a negative value for a byte not fetched, which ends the scan.
            while (pos < to && chunks.at(pos) >= 0) pos++
            return pos
        }

        private fun entry(e: El): ProbedTrack? {
            // The language defaults to "eng" when an entry has none; a BCP 47 tag, if present, is
            // preferred below.
            var type = 0L; var codec = ""; var language = "eng"; var bcp47: String? = null
            var title: String? = null; var enabled = true; var default = true
            var forced = false; var cc = false; var commentary = false; var channels = 1; var w = 0; var h = 0

            for (c in children(e)) {
                val size = c.len
                when (c.id) {
                    TRACK_TYPE -> type = uint(c.data, size)
                    CODEC_ID -> codec = str(c.data, size)
                    LANGUAGE -> language = str(c.data, size)
                    LANGUAGE_BCP47 -> bcp47 = str(c.data, size)
                    NAME -> title = str(c.data, size).ifEmpty { null }
                    FLAG_DEFAULT -> default = uint(c.data, size) != 0L
                    FLAG_FORCED -> forced = uint(c.data, size) != 0L
                    FLAG_HEARING_IMPAIRED -> cc = uint(c.data, size) != 0L
                    FLAG_COMMENTARY -> commentary = uint(c.data, size) != 0L
                    FLAG_ENABLED -> enabled = uint(c.data, size) != 0L
                    VIDEO -> for (v in children(c)) when (v.id) {
                        PIXEL_WIDTH -> w = uint(v.data, v.len).toInt()
                        PIXEL_HEIGHT -> h = uint(v.data, v.len).toInt()
                    }
                    AUDIO -> for (a in children(c)) if (a.id == CHANNELS) channels = uint(a.data, a.len).toInt()
                }
            }
            if (!enabled) return null
            // Type 1 is video, 2 audio, 0x11 subtitle; any other track type is left out.
            val kind = when (type) { 1L -> ProbedTrack.Type.VIDEO; 2L -> ProbedTrack.Type.AUDIO; 0x11L -> ProbedTrack.Type.SUBTITLE; else -> return null }
            return ProbedTrack(kind, codec, (bcp47 ?: language).ifBlank { null }, title, default, forced, cc, commentary, if (kind == ProbedTrack.Type.AUDIO) channels else 0, w, h)
        }

        companion object {
            const val SEGMENT = 0x18538067L
            const val SEEK_HEAD = 0x114D9B74L
            const val SEEK = 0x4DBBL
            const val SEEK_ID = 0x53ABL
            const val SEEK_POSITION = 0x53ACL
            const val TRACKS = 0x1654AE6BL
            const val CLUSTER = 0x1F43B675L
            const val DOC_TYPE = 0x4282L
            const val TRACK_ENTRY = 0xAEL
            const val TRACK_TYPE = 0x83L
            const val FLAG_DEFAULT = 0x88L
            const val LANGUAGE = 0x22B59CL
            const val LANGUAGE_BCP47 = 0x22B59DL
            const val NAME = 0x536EL
            const val CODEC_ID = 0x86L
            const val VIDEO = 0xE0L
            const val AUDIO = 0xE1L
            const val PIXEL_WIDTH = 0xB0L
            const val PIXEL_HEIGHT = 0xBAL
            const val CHANNELS = 0x9FL
            const val FLAG_ENABLED = 0xB9L
            const val FLAG_FORCED = 0x55AAL
            const val FLAG_HEARING_IMPAIRED = 0x55ABL
            const val FLAG_COMMENTARY = 0x55AFL
        }
    }

    /** MP4/MOV: nested boxes; the track list is the first `moov`. */
    private class Mp4(chunks: Chunks, val fileSize: Long?, val settle: Boolean) : Bytes(chunks) {
        class Bad : Exception(null, null, false, false)

        inner class Box(val type: String, val pos: Long, val data: Long, val end: Long)

        var moovEnd = 0L
        val found = ArrayList<Pair<Long, ProbedTrack>>()
        val chapters = HashSet<Long>()                   // chapter-list tracks, to drop

        fun box(pos: Long, limit: Long): Box {
            val small = uint(pos, 4)
            val type = ByteArray(4) { u8(pos + 4 + it).toByte() }.toString(Charsets.ISO_8859_1)
            val (data, end) = when (small) {
                // A 32-bit size of 1 means a 64-bit size follows the type, so the data starts at
                // 16 bytes, not 8.
                1L -> 16L to (pos + uint(pos + 8, 8))
                // A size of 0 means the box runs to the end of its parent, or of the file.
                0L -> 8L to limit
                else -> 8L to (pos + small)
            }
            // Rejects sizes smaller than the header itself, which would otherwise stall or reverse
            // the walk.
            if (end <= pos || pos + data > end) throw Bad()
            return Box(type, pos, pos + data, end)
        }

        fun children(parent: Box, skip: Long = 0): Sequence<Box> = sequence {
            var pos = parent.data + skip
            // Fewer than 8 bytes left can't hold a box header, so trailing slack is ignored.
            while (pos + 8 <= parent.end) { val c = box(pos, parent.end); yield(c); pos = c.end }
        }

        fun read(): Probe = try {
            walk()
        } catch (m: Missing) {
            // When settling, whatever tracks were found are the answer.
            if (settle && found.isNotEmpty()) {
                Probe.Done(tracks(partial = true))
            } else if (settle) {
                Probe.Done(FileTracks.unknown("too big"))
            } else {
                // Fetch the rest of the moov first, then on towards the end of the file.
                if (m.pos < moovEnd) {
                    // The smallest useful step is asked for, with the rest of the moov as the most
                    // that may still be needed.
                    Probe.Need(m.pos, minOf(STEP, moovEnd - m.pos), moovEnd - m.pos)
                } else if (fileSize != null && m.pos < fileSize) {
                    Probe.Need(m.pos, minOf(STEP, fileSize - m.pos), fileSize - m.pos)
                } else {
                    Probe.Need(m.pos, STEP, STEP)
                }
            }
        } catch (e: Bad) {
            // Corrupt or truncated: whatever did parse is the answer.
            if (found.isNotEmpty()) Probe.Done(tracks(partial = true)) else Probe.Done(FileTracks.unknown("damaged"))
        }

        private fun walk(): Probe {
            val limit = fileSize ?: Long.MAX_VALUE
            var pos = 0L
            while (pos + 8 <= limit) {
                val b = box(pos, limit)
                if (b.type == "moov") return moov(b)
                // A final mdat with no known file size runs to the end, so no moov can follow it.
                if (b.end >= limit && fileSize == null && b.type == "mdat") return Probe.Done(FileTracks.unknown("no track list"))
                pos = b.end
            }
            return Probe.Done(FileTracks.unknown("no track list"))
        }

        private fun moov(moov: Box): Probe {
            // Set before the children are read, so a Missing raised inside the moov can size its
            // request against it.
            moovEnd = moov.end
            for (t in children(moov)) {
                if (t.type != "trak") continue
                trak(t)?.let { found.add(it) }
            }
            return Probe.Done(tracks(partial = false))
        }

        fun tracks(partial: Boolean) = FileTracks("mp4",
            found.filter { it.first !in chapters }.map { it.second }, partial)

        private fun trak(trak: Box): Pair<Long, ProbedTrack>? {
            var id = 0L; var handler = ""; var codec = ""; var lang: String? = null
            var enabled = true; var w = 0; var h = 0; var channels = 0; var tkhdW = 0; var tkhdH = 0

            for (c in children(trak)) when (c.type) {
                "tref" -> children(c).filter { it.type == "chap" }.forEach { r ->
                    for (at in r.data until r.end - 3 step 4) chapters.add(uint(at, 4))
                }
                "tkhd" -> {
                    val version = u8(c.data)
                    // Bit 0 of the 24-bit flags is "track enabled".
                    enabled = uint(c.data + 1, 3) and 1L != 0L
                    // The track id sits after the version/flags and the two times: 4 bytes each
                    // for version 0, 8 each for version 1.
                    id = uint(c.data + 4 + if (version == 1) 16 else 8, 4)
                    // Width and height close the tkhd as 16.16 fixed point; shifting by 16 keeps
                    // the integer part.
                    tkhdW = (uint(c.end - 8, 4) shr 16).toInt()
                    tkhdH = (uint(c.end - 4, 4) shr 16).toInt()
                }
                "mdia" -> for (m in children(c)) when (m.type) {
                    "elng" -> str(m.data + 4, (m.end - m.data - 4).let { if (it in 0..Int.MAX_VALUE.toLong()) it.toInt() else throw Bad() })
                        .ifEmpty { null }?.let { lang = it }
                    "mdhd" -> {
                        val version = u8(m.data)
                        // The language follows version/flags and the times, timescale and
                        // duration: 16 bytes in version 0, 28 in version 1.
                        lang = (uint(m.data + 4 + if (version == 1) 28 else 16, 2).toInt()).isoLanguage()
                    }
                    "hdlr" -> handler = ByteArray(4) { u8(m.data + 8 + it).toByte() }.toString(Charsets.ISO_8859_1)
                    "minf" -> children(m).filter { it.type == "stbl" }.flatMap { children(it) }
                        .filter { it.type == "stsd" }.forEach { stsd ->
                            val d = children(stsd, 8).firstOrNull() ?: return@forEach
                            codec = d.type
                            // The sample entry carries the real size; the track header carries the display size.
                            if (handler == "soun" && d.data + 18 <= d.end) {
                                // Audio channel count is 16 bytes into the sample entry; video
                                // width and height are at 24 and 26.
                                channels = uint(d.data + 16, 2).toInt()
                            } else if (handler == "vide" && d.data + 28 <= d.end) {
                                w = uint(d.data + 24, 2).toInt(); h = uint(d.data + 26, 2).toInt()
                            }
                        }
                }
            }
            val kind = when (handler) {
                "soun" -> ProbedTrack.Type.AUDIO
                "vide" -> ProbedTrack.Type.VIDEO
                "text", "sbtl", "subt", "clcp" -> ProbedTrack.Type.SUBTITLE
                else -> return null
            }
            // Disabled subtitle tracks are kept but never marked default.
            if (!enabled && kind != ProbedTrack.Type.SUBTITLE) return null
            return id to ProbedTrack(kind, codec, lang, null, enabled && kind != ProbedTrack.Type.SUBTITLE,
                false, false, false, channels, w.takeIf { it > 0 } ?: tkhdW, h.takeIf { it > 0 } ?: tkhdH)
        }

        /** An ISO-639-2/T language code packs three five-bit letters over a 0x60 ("`") base. */
        private fun Int.isoLanguage(): String? {
            // Each letter is five bits, highest first: shifts of 10, 5 and 0; 0x15C7 packs "eng".
            val tag = (0..2).joinToString("") { ((this shr (10 - it * 5)) and 0x1F).plus(0x60).toChar().toString() }
            // Three letters, not three anything: a zeroed code reads as three backticks.
            return tag.takeIf { it.all { c -> c in 'a'..'z' } }?.takeIf { it != "und" }
        }
    }
}

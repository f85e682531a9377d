package com.taldeno.gameday.tracks.own

import com.taldeno.gameday.tracks.translate.SubText

/**
 * Turns raw subtitle text in the common text formats (SRT, WebVTT, SubStation Alpha,
 * microDVD, SubViewer) into `(start, end, text)` cues.
 */
object SubFormats {

    /** Most cues read from one file. */
    const val MAX_CUES = 20_000

    /** Longest cue text kept; anything past it is cut off. */
    const val MAX_CUE_CHARS = 400

    /** frame → ms conversion for microDVD when the header does not state the frame rate. */
    const val DEFAULT_FPS = 23.976

    class Parsed(val format: SubFormat, val cues: List<OwnCue>)

    /**
     * Parse [text]. Null when the format is not understood or nothing in it parsed.
     */
    fun parse(text: String): Parsed? {
        val t = text.removePrefix("").replace("\r\n", "\n").replace('\r', '\n')
        val format = sniff(t) ?: return null
        val cues = when (format) {
            SubFormat.SRT, SubFormat.VTT -> timed(t, format)
            SubFormat.ASS -> ass(t)
            SubFormat.MICRODVD -> microDvd(t)
            SubFormat.SUBVIEWER -> subViewer(t)
        }
        val tidied = tidy(cues)
        return if (tidied.isNotEmpty()) Parsed(format, tidied) else null
    }

    /** What [text] is, or null when none of the understood formats fits it. */
    fun sniff(text: String): SubFormat? {
        val head = text.trimStart().take(4096)
        return when {
            head.startsWith("") -> SubFormat.VTT
            ASS_EVENTS.containsMatchIn(text) || head.startsWith("[Script Info]", ignoreCase = true) -> SubFormat.ASS
            ARROW_TIMING.containsMatchIn(head) -> SubFormat.SRT
            MICRODVD_LINE.containsMatchIn(head) -> SubFormat.MICRODVD
            SUBVIEWER_TIMING.containsMatchIn(head) -> SubFormat.SUBVIEWER
            // A long preamble can push the timing out of the head.
            ARROW_TIMING.containsMatchIn(text) -> SubFormat.SRT
            else -> null
        }
    }

    // ---- SRT and WebVTT: blocks separated by blank lines, a timing line on top ----

    private fun timed(text: String, format: SubFormat): List<OwnCue> {
        val lines = text.split(*charArrayOf())
        val out = ArrayList<OwnCue>()
        var i = 0
        while (i < lines.size && out.size < MAX_CUES) {
            val m = ARROW_TIMING.find(lines[i])
            if (m == null) {
                i++
                continue
            }
            val start = clock(m.groupValues[1])
            val end = clock(m.groupValues[2])
            i++
            val body = StringBuilder()
            while (i < lines.size) {
                val line = lines[i]
                if (line.isBlank()) break
                if (ARROW_TIMING.containsMatchIn(line)) break
                // A cue number right before the next timing line belongs to the next block.
                if (INDEX.matches(line.trim()) &&
                    i + 1 < lines.size &&
                    ARROW_TIMING.containsMatchIn(lines[i + 1])
                ) break
                if (body.isNotEmpty()) body.append('\n')
                body.append(line)
                i++
            }
            if (start != null && end != null) {
                var raw = body.toString()
                if (format == SubFormat.VTT) raw = entities(raw)
                out.add(OwnCue(start, end, raw))
            }
        }
        return out
    }

    /**
     * A clock time in milliseconds. The fraction is read as thousandths, padded or cut
     * to three digits.
     */
    private fun clock(raw: String): Long? {
        val m = CLOCK.matchEntire(raw.trim()) ?: return null
        val h = m.groupValues[1].ifEmpty { null }?.toLong() ?: 0L
        val min = m.groupValues[2].toLong()
        val s = m.groupValues[3].toLong()
        val ms = m.groupValues[4].padEnd(3, '0').take(3).toLongOrNull() ?: 0L
        // Minutes or seconds of 60 and over mean a misread line; drop the cue.
        if (min >= 60 || s >= 60) return null
        return ((h * 60 + min) * 60 + s) * 1000 + ms
    }

    private fun entities(s: String): String = s
        .replace("", " ")
        .replace("", "")
        .replace("", "")
        .replace("", "<")
        .replace("", ">")
        .replace("", "&")

    // ---- SubStation Alpha: `Dialogue:` lines, field order from the `Format:` line ----

    private fun ass(text: String): List<OwnCue> {
        val out = ArrayList<OwnCue>()
        var fields: List<String> = listOf()
        var inEvents = false
        for (raw in text.split(*charArrayOf())) {
            val line = raw.trim()
            if (line.startsWith("[")) {
                inEvents = line.equals("[Events]", ignoreCase = true)
                continue
            }
            if (!inEvents) continue
            when {
                line.startsWith("Format:", ignoreCase = true) ->
                    fields = line.substringAfter(':').split(',').map { it.trim().lowercase() }
                line.startsWith("Dialogue:", ignoreCase = true) -> {
                    val names = fields.ifEmpty { DEFAULT_ASS_FIELDS }
                    val textAt = names.indexOf("text").takeIf { it >= 0 } ?: (names.size - 1)
                    // The text is the LAST field and routinely contains commas, so it
                    // has to be allowed to keep them.
                    val parts = line.substringAfter(':')
                        .split(',', limit = textAt + 1)
                    if (parts.size <= textAt) continue
                    val start = assClock(parts.getOrNull(names.indexOf("start")) ?: continue) ?: continue
                    val end = assClock(parts.getOrNull(names.indexOf("end")) ?: continue) ?: continue
                    val text = parts[textAt]
                    if (DRAWING.containsMatchIn(text)) continue
                    out.add(
                        OwnCue(
                            start, end,
                            text.replace("", "\n")
                                .replace("", "\n")
                                .replace("", " ")
                        )
                    )
                    if (out.size >= MAX_CUES) break
                }
            }
        }
        return out
    }

    /** An ASS clock time in milliseconds; the fraction is padded to thousandths. */
    private fun assClock(raw: String): Long? {
        val m = ASS_CLOCK.matchEntire(raw.trim()) ?: return null
        val (h, min, s, cs) = m.destructured
        val ms = cs.padEnd(3, '0').take(3).toLongOrNull() ?: 0L
        return ((h.toLong() * 60 + min.toLong()) * 60 + s.toLong()) * 1000 + ms
    }

    // ---- microDVD: frame numbers, `|` as a newline ----

    private fun microDvd(text: String): List<OwnCue> {
        val out = ArrayList<OwnCue>()
        var fps = DEFAULT_FPS
        var headerRead = false
        for (raw in text.split(*charArrayOf())) {
            val line = raw.trim()
            val m = MICRODVD_LINE.find(line) ?: continue
            val start = m.groupValues[1].toLong()
            val end = m.groupValues[2].toLongOrNull()
            val body = m.groupValues[3]
            // A first line at frame 0 or 1 whose text is a plausible number states the frame rate.
            if (!headerRead) {
                headerRead = true
                val rate = body.trim().toDoubleOrNull()
                if (rate != null && rate in 10.0..120.0 && start <= 1) {
                    fps = rate
                    continue
                }
            }
            val startMs = (start * 1000 / fps).toLong()
            val endMs = end?.let { (it * 1000 / fps).toLong() } ?: (startMs + 3000)
            val clean = MICRODVD_STYLE.replace(body, "").replace('|', '\n')
            out.add(OwnCue(startMs, endMs, clean))
            if (out.size >= MAX_CUES) break
        }
        return out
    }

    // ---- SubViewer: a timing line, then lines of text ----

    private fun subViewer(text: String): List<OwnCue> {
        val lines = text.split('\n')
        val out = ArrayList<OwnCue>()
        var i = 0
        while (i < lines.size && out.size < MAX_CUES) {
            val m = SUBVIEWER_TIMING.matchEntire(lines[i].trim())
            i++
            if (m == null) continue
            val body = StringBuilder()
            while (i < lines.size && lines[i].isNotBlank() &&
                SUBVIEWER_TIMING.matchEntire(lines[i].trim()) == null
            ) {
                if (body.isNotEmpty()) body.append('\n')
                body.append(lines[i])
                i++
            }
            val start = clock(m.groupValues[1]) ?: continue
            val end = clock(m.groupValues[2]) ?: continue
            val clean = body.toString()
                .replace("", "\n", ignoreCase = true)
            out.add(OwnCue(start, end, clean))
        }
        return out
    }

    // ---- Shared tidying: tags off, whitespace back in line, order and length sane ----

    internal fun tidy(cues: List<OwnCue>): List<OwnCue> {
        val cleaned = cues.mapNotNull { cue ->
            val text = SubText.stripTags(cue.text)
                .split(*charArrayOf())
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
                .take(MAX_CUE_CHARS)
            if (text.isEmpty() || cue.startMs < 0) null else cue.copy(text = text)
        }.sortedBy { it.startMs }
        // A zero or negative span draws nothing. Give it the default three seconds,
        // stopping short of the next cue so two are never on screen at once.
        return cleaned.mapIndexed { index, cue ->
            if (cue.endMs > cue.startMs) cue
            else {
                val next = cleaned.getOrNull(index + 1)?.startMs?.takeIf { it > cue.startMs } ?: Long.MAX_VALUE
                cue.copy(endMs = minOf(next, cue.startMs + 3000))
            }
        }
    }

    private val DEFAULT_ASS_FIELDS = listOf(
        "layer", "start", "end", "style", "name",
        "marginl", "marginr", "marginv", "effect", "text",
    )

    // Compiled once, shared by every parse.
    private val ARROW_TIMING = Regex("", RegexOption.MULTILINE)
    private val INDEX = Regex("")
    private val CLOCK = Regex("")
    private val ASS_EVENTS = Regex("""(?im)^\s*\[Events]\s*$""")
    private val ASS_CLOCK = Regex("")
    private val DRAWING = Regex("")
    private val MICRODVD_LINE = Regex("", RegexOption.MULTILINE)
    private val MICRODVD_STYLE = Regex("")
    private val SUBVIEWER_TIMING =
        Regex("")
}

package com.taldeno.gameday.data

import com.taldeno.gameday.match.Text
import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.util.zip.GZIPInputStream

/**
 * Streaming reader for XMLTV programme guides.
 */
object Xmltv {

    /**
     * Peels gzip. The first two bytes decide, so a gzip stream and plain XML both read.
     */
    fun unpacked(input: InputStream): InputStream {
        // Reuses the caller's BufferedInputStream when there is one, so mark/reset works without a
        // second buffer layer.
        val peek = (input as? BufferedInputStream) ?: BufferedInputStream(input, BUFFER)
        peek.mark(2)
        val first = peek.read()
        val second = peek.read()
        // Reset puts both peeked bytes back, so neither the gzip reader nor the XML reader loses
        // them. On a stream shorter than two bytes, read gives -1 and the input is treated as
        // plain.
        peek.reset()
        return if (first == 0x1F && second == 0x8B) GZIPInputStream(peek, BUFFER) else peek
    }

    /**
     * Walks the programmes in [input] in one forward pass: one char buffer, no DOM, nothing retained
     * per programme. Each programme is offered to [Sink.wants] before any title is read, so slices
     * nobody wants are skipped without building their titles.
     *
     * Reports why a stream ended early rather than concluding nothing.
     */
    fun scan(input: InputStream, sink: Sink, limits: Limits = Limits()): Scan {
        // The byte ceiling counts bytes after gzip is removed, so a small compressed file that
        // inflates past maxBytes still stops with TOO_BIG.
        val counted = Counted(unpacked(input), limits.maxBytes)
        val reader = InputStreamReader(counted, Charsets.UTF_8)
        val walker = Walker(reader, sink, limits)
        // TooBig and TooSlow are thrown from deep inside the walk. Catching them here keeps the
        // counters the walker had reached, so the programmes already handed to the sink are
        // reported with the right outcome.
        val outcome = try {
            walker.document()
        } catch (e: TooBig) {
            Outcome.TOO_BIG
        } catch (e: TooSlow) {
            Outcome.TOO_SLOW
        }
        return Scan(
            outcome = outcome,
            programmes = walker.programmes,
            delivered = walker.delivered,
            skipped = walker.skipped,
            channels = walker.channels,
            bytes = counted.count
        )
    }

    /**
     * Cleans a programme title for display: a title with anything outside printable ASCII goes through
     * [Text.clean] and loses symbol, private-use and control glyphs; whitespace runs collapse to one
     * space; and the result is cut to [max] characters with an ellipsis.
     */
    fun cleanTitle(raw: String, max: Int = 120): String {
        // A title of printable ASCII only skips Text.clean and the glyph pass and is just
        // collapsed.
        val cleaned = collapse(if (raw.all { it in ' '..'~' }) raw else dropGlyphs(Text.clean(raw)))
        if (cleaned.length <= max) return cleaned
        val end = max - 1
        // If the cut would fall between the two halves of a surrogate pair, it moves back one char
        // so no lone high surrogate is left. For example, with max 120 and a low surrogate at
        // index 119, the text keeps 118 chars before the ellipsis.
        val cut = if (Character.isLowSurrogate(cleaned[end])) max - 2 else end
        return cleaned.substring(0, cut).trimEnd() + "…"
    }

    private fun dropGlyphs(title: String): String = buildString(title.length) {
        var i = 0
        while (i < title.length) {
            val cp = title.codePointAt(i)
            i += Character.charCount(cp)
            when {
                cp < 128 -> append(cp.toChar())
                cp == 0x2044 -> append('/') // a fraction slash reads as /
                // The ball becomes an o only when a letter comes both before and after it, so a
                // ball standing on its own turns into a space instead.
                cp in BALLS && isNotEmpty() && last().isLetter() &&
                    i < title.length && title.codePointAt(i).let(Character::isLetter) ->
                    append(if (last().isUpperCase()) 'O' else 'o') // a ball between letters stands in for an o
                // Every code point of these general categories becomes a space, and collapse later
                // merges runs of spaces. This keeps the words on either side apart instead of
                // joining them.
                Character.getType(cp).toByte() == Character.OTHER_SYMBOL.toByte() ||
                    Character.getType(cp).toByte() == Character.MATH_SYMBOL.toByte() ||
                    Character.getType(cp).toByte() == Character.MODIFIER_SYMBOL.toByte() ||
                    Character.getType(cp).toByte() == Character.PRIVATE_USE.toByte() ||
                    Character.getType(cp).toByte() == Character.SURROGATE.toByte() ||
                    Character.getType(cp).toByte() == Character.FORMAT.toByte() ||
                    Character.getType(cp).toByte() == Character.CONTROL.toByte() ||
                    Character.getType(cp).toByte() == Character.UNASSIGNED.toByte() ->
                    append(' ') // symbols, private-use and control characters
                Character.getType(cp).toByte() == Character.SPACE_SEPARATOR.toByte() ||
                    Character.getType(cp).toByte() == Character.LINE_SEPARATOR.toByte() ||
                    Character.getType(cp).toByte() == Character.PARAGRAPH_SEPARATOR.toByte() ->
                    append(' ')
                else -> appendCodePoint(cp)
            }
        }
    }

    private val BALLS = setOf(0x26BD, 0x26BE, 0x1F3C0, 0x1F3C8, 0x1F3D0, 0x1F3BE, 0x1F3B1)

    private fun collapse(title: String): String = buildString(title.length) {
        var pending = false
        for (c in title) {
            // Every char up to and including the space is treated as whitespace, control
            // characters included. Leading and trailing runs are dropped, because a space is only
            // written before a later non-blank char and never into an empty result.
            if (c <= ' ') pending = true
            else {
                if (pending && isNotEmpty()) append(' ')
                pending = false
                append(c)
            }
        }
    }

    /** Parses an XMLTV timestamp (`YYYYMMDDhhmm[ss] [±hh[:]mm]`) to epoch seconds, or null when malformed. */
    fun time(s: CharSequence): Long? {
        var p = 0
        fun number(width: Int): Int {
            var v = 0
            for (i in 0 until width) {
                // Returns -1 when a digit is missing or not a digit. p moves forward only on
                // success, so a failed optional field leaves the cursor where it was.
                val c = s.getOrNull(p + i) ?: return -1
                if (c !in '0'..'9') return -1
                v = v * 10 + (c - '0')
            }
            p += width
            return v
        }
        while (p < s.length && s[p] == ' ') p++ // leading spaces
        val year = number(4)
        val month = number(2)
        val day = number(2)
        val hour = number(2)
        val minute = number(2)
        // A day from 1 to 31 is accepted for every month. A date like Feb 31 then rolls forward
        // through days() into the following month and is not rejected.
        if (year < 0 || month !in 1..12 || day !in 1..31 || hour !in 0..23 || minute !in 0..59) return null
        // The range 0..60 lets a leap second through. Once it gets past 59, the result simply
        // lands on the next minute.
        val second = if (s.getOrNull(p)?.isDigit() == true) number(2).takeIf { it in 0..60 } ?: return null else 0
        while (p < s.length && s[p] == ' ') p++ // spaces before the offset
        var offset = 0
        val sign = s.getOrNull(p)
        if (sign == '+' || sign == '-') {
            p++
            val offH = number(2)
            if (s.getOrNull(p) == ':') p++
            val offM = number(2)
            if (offH !in 0..14 || offM !in 0..59) return null
            // The offset is subtracted at the end, so local time plus offset gives UTC. For
            // example, 1200 +0100 becomes 11:00 UTC.
            offset = (offH * 3600 + offM * 60) * if (sign == '-') -1 else 1
        }
        return days(year, month, day) * 86400 + hour * 3600L + minute * 60 + second - offset
    }

    // Days since 1970-01-01 for a date in the proleptic Gregorian calendar.
    private fun days(y0: Int, m: Int, d: Int): Long {
        // Counting the year from March puts the leap day last, so doy does not depend on whether
        // the year is a leap year.
        val y = if (m <= 2) y0 - 1 else y0
        // Floor division for negative years, so each 400-year era starts on a multiple of 400.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (m + if (m > 2) -3 else 9) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // 719468 is the number of days from 0000-03-01 to 1970-01-01 in this calendar, so
        // 1970-01-01 maps to 0.
        return era * 146097L + doe - 719468
    }

    /** Where one forward pass keeps a programme: only the channel, the two instants and the title. */
    fun interface Sink {
        fun programme(channel: String, start: Long, stop: Long, title: String)

        /** Whether this slice matters at all, judged before its title is read. */
        fun wants(channel: String, start: Long, stop: Long): Boolean = true
    }

    enum class Outcome {
        /** Parsed through to the document close. */
        OK,

        /** Parsed through, but the file held no programmes. */
        EMPTY,

        /** Not an XMLTV document at all. */
        NOT_XMLTV,

        /** The stream ended before the document closed. */
        CUT_OFF,

        /** Over the size ceiling; programmes up to that point were delivered. */
        TOO_BIG,

        /** Over the wall clock; programmes up to that point were delivered. */
        TOO_SLOW,
    }

    /**
     * Ceilings that keep a valid-looking but hostile feed from filling memory or running forever.
     */
    class Limits(
        val maxBytes: Long = 400L shl 20,
        val maxMillis: Long = 180_000L,
        /** Longest programme element, in characters, that is still delivered. */
        val maxElement: Int = DEFAULT_CAP,
        val maxTitle: Int = 120,
    )

    class Scan(
        val outcome: Outcome,
        val programmes: Int,
        val delivered: Int,
        val skipped: Int,
        val channels: Int,
        val bytes: Long,
    )

    private const val BUFFER = 64 * 1024
    private const val DEFAULT_CAP = 64 * 1024
    private const val EOF = -1

    private class TooBig : IOException()
    private class TooSlow : IOException()

    /**
     * The count uses the bytes actually returned. The exception fires as soon as the total goes
     * over max, even in the middle of a buffer.
     */
    private class Counted(input: InputStream, private val max: Long) : FilterInputStream(input) {
        var count = 0L

        override fun read(): Int = super.read().also { if (it >= 0) add(1) }
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) add(it) }

        private fun add(n: Int) {
            count += n
            if (count > max) throw TooBig()
        }
    }

    private class Walker(
        private val input: Reader,
        private val sink: Sink,
        private val limits: Limits,
    ) {
        var programmes = 0
        var delivered = 0
        var skipped = 0
        var channels = 0
        private val deadline = System.nanoTime() + limits.maxMillis * 1_000_000L

        private val buf = CharArray(BUFFER)
        private var len = 0
        private var pos = 0
        /**
         * base + pos gives an absolute char offset in the stream. This lets the programme length
         * be measured across buffer refills.
         */
        private var base = 0L // chars already consumed before the buffer's window

        private val consumed get() = base + pos

        private fun next(): Int {
            if (pos == len && !fill()) return EOF
            return buf[pos++].code
        }

        private fun peek(): Int {
            if (pos == len && !fill()) return EOF
            return buf[pos].code
        }

        private fun fill(): Boolean {
            // A single read that blocks is not interrupted. The deadline is only checked on the
            // next refill.
            if (System.nanoTime() > deadline) throw TooSlow() // the wall clock is checked once per buffer
            base += len
            pos = 0
            len = 0
            // Reads are repeated while they return 0, so an empty buffer is never handed back as
            // data.
            while (len == 0) {
                val n = input.read(buf, 0, buf.size)
                if (n < 0) return false
                len = n
            }
            return true
        }

        private fun accept(s: String): Boolean {
            // Matched chars are used up even when a later one fails. For "<!-x", the '-' is
            // consumed before the "[CDATA[" test.
            for (c in s) if (peek() != c.code) return false else pos++
            return true
        }

        private fun skipTo(end: String): Boolean {
            var a = EOF
            var b = EOF
            while (true) {
                val c = next()
                if (c == EOF) return false
                // Matches a terminator of two or three chars on the last chars seen. Longer
                // terminators are not supported.
                if (c == end.last().code && a == end[end.length - 2].code && (end.length == 2 || b == end[0].code)) {
                    return true
                }
                b = a
                a = c
            }
        }

        /** Everything up to and including the `>` that ends a tag, requiring nothing of the attributes. */
        private fun skipTag(): Boolean? {
            var quote = 0
            var prev = 0
            while (true) {
                val c = next()
                if (c == EOF) return null
                when {
                    quote != 0 -> if (c == quote) quote = 0
                    c == '"'.code || c == '\''.code -> quote = c
                    // Reports whether the tag closed itself with '/>'. A '>' inside a quoted value
                    // does not end the tag.
                    c == '>'.code -> return prev == '/'.code
                }
                prev = c
            }
        }

        // Element names the reader matches: short and ASCII, read into a reused builder rather than
        // substringed out of the buffer, so no string is allocated per tag.
        private val name = StringBuilder(32)
        private val value = StringBuilder(64)
        private val title = StringBuilder(256)

        private fun nameIs(s: String): Boolean {
            if (name.length != s.length) return false
            for (i in s.indices) if (name[i] != s[i]) return false
            return true
        }

        private fun readNameInPlace() {
            name.setLength(0)
            var c = peek()
            while (isNameChar(c)) {
                name.append(next().toChar())
                c = peek()
            }
        }

        /** Decodes a character reference as text. `&` might begin anything, so nothing claims the rest
         *  of the text: an over-long one is left as literal characters rather than swallowing the title. */
        private fun entity(out: StringBuilder, cap: Int) {
            val before = out.length
            val ref = StringBuilder(8)
            while (ref.length < 10) {
                val c = peek()
                // A reference stops at markup, quotes or whitespace, so a stray & cannot swallow
                // the text that follows it.
                if (c == EOF || c == '<'.code || c == '&'.code || c == '"'.code || c == '\''.code || c <= ' '.code) break
                next()
                if (c == ';'.code) {
                    val code = decode(ref)
                    if (code != null) {
                        if (out.length < cap) out.appendCodePoint(code)
                    } else if (out.length < cap) {
                        // An unknown named reference is kept as literal text, including its
                        // semicolon.
                        out.append('&').append(ref).append(';')
                    }
                    return
                }
                ref.append(c.toChar())
            }
            if (out.length < cap) out.append('&').append(ref)
            // The append above can go past cap by up to the reference's length. This trims back to
            // cap, but never below what was there before.
            if (out.length > cap) out.setLength(maxOf(before, cap))
        }

        private fun decode(ref: CharSequence): Int? = when {
            ref.contentEquals("amp") -> '&'.code
            ref.contentEquals("lt") -> '<'.code
            ref.contentEquals("gt") -> '>'.code
            ref.contentEquals("quot") -> '"'.code
            ref.contentEquals("apos") -> '\''.code
            ref.startsWith("#x") || ref.startsWith("#X") -> ref.subSequence(2, ref.length).toString()
                .toIntOrNull(16)?.takeIf(Character::isValidCodePoint)
            ref.startsWith("#") -> ref.subSequence(1, ref.length).toString()
                .toIntOrNull()?.takeIf(Character::isValidCodePoint)
            else -> null
        }

        /** Walks a tag's attributes, calling [onAttr] with the name and value loaded, and returns
         *  whether the tag closed itself, or null when the stream ended inside it. */
        private inline fun attributes(onAttr: () -> Unit): Boolean? {
            while (true) {
                var c = peek()
                while (c != EOF && c <= ' '.code) {
                    next()
                    c = peek()
                }
                if (c == EOF) return null
                if (c == '/'.code) {
                    next()
                    // A '/' not followed by '>' is handed to skipTag, which finds the tag end and
                    // reports whether it closed itself.
                    return if (peek() == '>'.code) true.also { next() } else skipTag()
                }
                if (c == '>'.code) {
                    next()
                    return false
                }
                readNameInPlace()
                if (name.isEmpty()) { // a char that is neither a name nor a tag end; step past it rather than spin
                    next()
                    continue
                }
                while (peek().let { it != EOF && it <= ' '.code }) next()
                // A name without '=' is treated as a valueless attribute and dropped without
                // calling onAttr.
                if (peek() != '='.code) continue
                next()
                while (peek().let { it != EOF && it <= ' '.code }) next()
                val quote = next()
                if (quote == EOF) return null
                value.setLength(0)
                if (quote == '"'.code || quote == '\''.code) {
                    while (true) {
                        val ch = next()
                        if (ch == EOF) return null
                        if (ch == quote) break
                        if (ch == '&'.code) entity(value, 512) else if (value.length < 512) value.append(ch.toChar())
                    }
                } else {
                    // For an unquoted value, the char already read is its first char.
                    value.append(quote.toChar())
                    var v = peek()
                    while (isNameChar(v)) {
                        value.append(next().toChar())
                        v = peek()
                    }
                }
                onAttr()
            }
        }

        /**
         * Walks every element at any depth, dispatching on the tag name alone: attributes on elements
         * this never opens are dropped unread, and a stream that ends early just ends the scan with
         * what was already delivered.
         */
        fun document(): Outcome {
            // The BOM arrives as U+FEFF once UTF-8 decoding has run. It is dropped so the
            // non-blank-before-root check does not reject the file.
            if (peek() == 0xFEFF) next() // a UTF-8 BOM becomes a character, not a byte sequence
            var opened = false
            var closed = false
            scan@ while (true) {
                val c = next()
                if (c == EOF) break
                if (c != '<'.code) {
                    // Only whitespace may come before the root element. Any other text means the
                    // input is not XMLTV.
                    if (!opened && c > ' '.code) return Outcome.NOT_XMLTV
                    continue // text between tags
                }
                when (peek()) {
                    '?'.code -> if (!skipTo("?>")) break@scan // declaration; PIs carry no programmes
                    '!'.code -> {
                        next()
                        val ok = when {
                            accept("--") -> skipTo("-->")
                            accept("[CDATA[") -> skipTo("]]>")
                            else -> skipDeclaration()
                        }
                        if (!ok) break@scan
                    }
                    '/'.code -> {
                        next()
                        readNameInPlace()
                        skipTag() ?: break@scan
                        if (nameIs("tv")) {
                            closed = true
                            break@scan
                        }
                    }
                    else -> {
                        readNameInPlace()
                        if (!opened) {
                            // The first element must be tv. Anything else rejects the whole
                            // document.
                            if (!nameIs("tv")) return Outcome.NOT_XMLTV
                            opened = true
                            val selfClosed = skipTag() ?: break@scan
                            if (selfClosed) {
                                closed = true
                                break@scan
                            }
                            continue
                        }
                        when {
                            nameIs("programme") -> if (!programme()) break@scan
                            nameIs("channel") -> {
                                channels++
                                skipTag() ?: break@scan
                            }

                            else -> skipTag() ?: break@scan
                        }
                    }
                }
            }
            return when {
                !opened -> Outcome.NOT_XMLTV
                !closed -> Outcome.CUT_OFF
                programmes == 0 -> Outcome.EMPTY
                else -> Outcome.OK
            }
        }

        private fun skipDeclaration(): Boolean {
            // <!DOCTYPE ...> or conditional markup; nests for DOCTYPE internal subsets.
            var depth = 0
            while (true) {
                val c = next()
                if (c == EOF) return false
                when (c) {
                    '>'.code -> if (depth <= 0) return true
                    '['.code -> depth++
                    ']'.code -> depth--
                }
            }
        }

        /** Leaves the cursor just past the `</programme>`. False when the stream ended inside. */
        private fun programme(): Boolean {
            // Counted before parsing, so programmes includes slices that are later skipped.
            programmes++
            val open = consumed
            var channel: String? = null
            var start: Long? = null
            // A missing or malformed stop becomes 0, while a missing start causes the slice to be
            // skipped.
            var stop = 0L
            val closed = attributes {
                when {
                    nameIs("channel") -> channel = value.toString()
                    nameIs("start") -> start = time(value)
                    nameIs("stop") -> stop = time(value) ?: 0L
                }
            } ?: return false
            if (closed) {
                skipped++
                return true
            }

            // A slice destined for nobody has its title neither read nor buffered.
            var wanted = channel != null && channel.isNotBlank() && start != null && sink.wants(channel, start, stop)
            title.setLength(0)
            var gotTitle = false
            while (true) {
                // Once a slice is over the length limit it stays unwanted, even if its close tag
                // comes later. The close check then counts it as skipped.
                if (consumed - open > limits.maxElement) {
                    wanted = false // an over-long slice is not delivered
                }
                val c = next()
                if (c == EOF) return false
                if (c != '<'.code) continue
                when (peek()) {
                    '/'.code -> {
                        next()
                        readNameInPlace()
                        skipTag() ?: return false
                        if (nameIs("programme")) {
                            // A slice that is over-long or has no channel or start is counted as
                            // skipped. A slice refused by sink.wants is counted in neither
                            // delivered nor skipped.
                            if (consumed - open > limits.maxElement || channel.isNullOrBlank() || start == null) {
                                skipped++
                                return true
                            }
                            if (wanted) {
                                delivered++
                                sink.programme(channel, start, stop, cleanTitle(title.toString(), limits.maxTitle))
                            }
                            return true
                        }
                    }

                    '!'.code -> {
                        next()
                        val ok = when {
                            accept("--") -> skipTo("-->")
                            accept("[CDATA[") -> skipTo("]]>")
                            else -> skipTag() != null
                        }
                        if (!ok) return false
                    }

                    '?'.code -> if (!skipTo("?>")) return false
                    else -> {
                        readNameInPlace()
                        val isTitle = nameIs("title")
                        val selfClosed = skipTag() ?: return false
                        if (isTitle && !selfClosed && wanted && !gotTitle) {
                            if (!readText(title)) return false
                            // A title that is blank after reading does not count, so a later title
                            // tag can still fill it.
                            gotTitle = title.isNotBlank()
                            if (!gotTitle) title.setLength(0) // the first non-blank <title> is the one that counts
                        }
                    }
                }
            }
        }

        /** Reads element text up to the next tag, taking in CDATA and entities and skipping comments;
         *  keeps at most four times the title limit. */
        private fun readText(out: StringBuilder): Boolean {
            val cap = limits.maxTitle * 4
            while (true) {
                val c = next()
                if (c == EOF) return false
                when (c) {
                    '<'.code -> when {
                        peek() == '!'.code -> {
                            next()
                            when {
                                // The || return false form leaves readText as soon as a CDATA
                                // section or comment is left unterminated.
                                accept("[CDATA[") -> cdata(out, cap) || return false
                                accept("--") -> skipTo("-->") || return false
                                else -> return skipTag() != null
                            }
                        }

                        else -> return skipTag() != null
                    }

                    '&'.code -> entity(out, cap)
                    else -> if (out.length < cap) out.append(c.toChar())
                }
            }
        }

        private fun cdata(out: StringBuilder, cap: Int): Boolean {
            // Copies CDATA content through `]]>`; any extra `]` before the terminator are content.
            var brackets = 0
            while (true) {
                val c = next()
                if (c == EOF) return false
                if (c == ']'.code) {
                    brackets++
                    continue
                }
                // Only the last two brackets before '>' form the terminator. "a]]]>" yields "a]".
                val terminated = c == '>'.code && brackets >= 2
                val emit = if (terminated) brackets - 2 else brackets
                for (i in 0 until emit) if (out.length < cap) out.append(']')
                if (terminated) return true
                if (out.length < cap) out.append(c.toChar())
                brackets = 0
            }
        }

        private fun isNameChar(c: Int) =
            c != EOF && c > ' '.code && c != '>'.code && c != '/'.code && c != '='.code
    }
}

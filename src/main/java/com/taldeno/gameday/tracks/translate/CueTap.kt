package com.taldeno.gameday.tracks.translate

import androidx.media3.common.Format
import androidx.media3.common.util.Consumer
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser
import com.taldeno.gameday.tracks.Languages

// Wraps the real subtitle parser so we see the raw cue text

class CueTap(
    private val inner: SubtitleParser.Factory = DefaultSubtitleParserFactory(),
    private val keepRecent: Boolean = true,
) : SubtitleParser.Factory {

    /**
     * Both maps are guarded by the lock on recent; tracks(), recent() and clear() take the same
     * lock.
     */
    private val recent = LinkedHashMap<TapTrack, ArrayDeque<String>>()
    private val seen = LinkedHashSet<TapTrack>()

    // Bumped on clear() so cues from parsers created earlier are ignored
    @Volatile private var generation = 0

    override fun supportsFormat(format: Format) = inner.supportsFormat(format)
    override fun getCueReplacementBehavior(format: Format) =
        inner.getCueReplacementBehavior(format)

    private inner class Tapped(
        private val track: TapTrack,
        private val gen: Int,
        private val parser: SubtitleParser,
    ) : SubtitleParser {
        // Cues are recorded as the inner parser emits them, before the caller's consumer sees
        // them.
        override fun parse(data: ByteArray, offset: Int, length: Int,
                           outputOptions: SubtitleParser.OutputOptions, output: Consumer<CuesWithTiming>) {
            parser.parse(data, offset, length, outputOptions) { c ->
                c.cues.forEach { cue -> cue.text?.toString()?.takeIf(String::isNotBlank)?.let { record(track, it, gen) } }
                output.accept(c)
            }
        }
        override fun getCueReplacementBehavior() = parser.cueReplacementBehavior
        override fun reset() = parser.reset()
    }

    /**
     * The generation is captured at creation, so a parser made before clear() keeps feeding
     * record() but its lines are dropped.
     */
    override fun create(format: Format): SubtitleParser {
        val track = TapTrack(format.id, Languages.base(format.language))
        synchronized(recent) { seen += track }
        return Tapped(track, generation, inner.create(format))
    }

    fun tracks(): List<TapTrack> = synchronized(recent) { seen.toList() }

    fun recent(track: TapTrack): List<String> =
        synchronized(recent) { recent[track].orEmpty().toList() }

    // The sniffer's verdicts are kept when the same file continues
    fun clear(sameFile: Boolean = false) =
        synchronized(recent) { generation++; recent.clear(); seen.clear() }
            .also { if (!sameFile) sniffer.clear() }

    // Guesses the language of tracks that don't declare one
    val sniffer = SubSniffer()

    // Called when the sniffer settles a track's language
    @Volatile var onDecided: (() -> Unit)? = null

    internal fun record(track: TapTrack, text: String, gen: Int = generation) {
        // generation is read without the lock, so a line racing clear() may still slip through.
        if (gen != generation) return                  // stale: discard
        // Only tracks with no declared language go to the sniffer; onDecided fires only when add
        // reports a verdict.
        if (track.lang == null && sniffer.add(track, text)) onDecided?.invoke()
        if (keepRecent) synchronized(recent) {
            val ring = recent.getOrPut(track) { ArrayDeque() }
            ring.addLast(text)
            // Ring buffer: past KEEP lines the oldest is dropped, so each track holds at most 300.
            if (ring.size > KEEP) ring.removeFirst()
        }
        // The sink is called even when keepRecent is false.
        sink?.invoke(track, text)
    }

    // Receives every recorded cue line; unset = nothing forwarded
    @Volatile var sink: ((TapTrack, String) -> Unit)? = null

    // Exact id first; otherwise the language, only when a single track has it
    fun find(id: String?, lang: String?) = match(tracks(), id, lang)

    companion object {
        // Most recent cue lines kept per track
        const val KEEP = 300

        // Id match wins; otherwise a null lang matches tracks with no language, and two or more
        // matches give null.
        fun match(seen: List<TapTrack>, id: String?, lang: String?): TapTrack? =
            seen.firstOrNull { id != null && it.id == id }
                ?: seen.filter { it.lang == lang }.singleOrNull()
    }
}

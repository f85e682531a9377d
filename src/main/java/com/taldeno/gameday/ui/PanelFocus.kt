package com.taldeno.gameday.ui

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.sports.RedZone

/**
 * The fullscreen panel's vertical focus — a cursor on a column, not a map.
 *
 * The column has only the rungs that exist, so moving between them skips an absent rung.
 * Pure, so the traversal can be tested without Compose.
 */
object PanelFocus {
    /** How many cards the strip shows at once. */
    const val CARDS_SHOWN = 3

    /** `true` for a note that starts with "marked bad". */
    fun isBad(note: String?): Boolean = note != null && note.startsWith("marked bad")

    /**
     * The stream row to focus: among the streams other than the playing one, the first with no note,
     * else the first not marked bad, else the first; with none of those, the playing row clamped into
     * range. -1 when there are no streams.
     */
    fun openRow(
        playing: Int,
        notes: List<String?>,
        count: Int,
    ): Int {
        // An empty list gets -1, which order() reads as no stream rung.
        if (count <= 0) return -1
        // The playing stream is offered only as the last fallback; with a single stream it is the
        // only choice left.
        val rest = (0 until count).filter { it != playing }
        return rest.firstOrNull { notes.getOrNull(it) == null }
            ?: rest.firstOrNull { !isBad(notes.getOrNull(it)) }
            ?: rest.firstOrNull()
            ?: playing.coerceIn(0, count - 1)
    }

    enum class Target { LIVE, STREAM, CARD }

    /** Every rung the panel renders, in column order. */
    fun order(
        showLive: Boolean,
        streamRow: Int,
    ): List<Target> =
        buildList {
            if (showLive) add(Target.LIVE)
            // Any negative row means no stream rung.
            if (streamRow >= 0) add(Target.STREAM)
            add(Target.CARD)
        }

    enum class Down { LIVE, FIXES, STREAMS, NONE }

    /** Down from the lit card: an absent rung is skipped past. */
    fun downFromCard(
        at: Int,
        showLive: Boolean,
        streams: Int,
    ): Down =
        when {
            // LIVE wins over FIXES when both apply; fixes only count while the first card is
            // shown.
            fixesOn(at) && showLive -> Down.LIVE
            fixesOn(at) -> Down.FIXES
            streams > 0 -> Down.STREAMS
            else -> Down.NONE
        }

    enum class Up { FIXES, CARD }

    /** Up from the streams: to the fixes when they are shown, else to the card. */
    fun upFromStreams(shownAt: Int): Up = if (fixesOn(shownAt)) Up.FIXES else Up.CARD

    enum class Tile { RELOAD, BAD, KICKOFF, CAPTIONS }

    /** The tile band — reload is always there, the rest only when they apply. */
    fun tiles(
        replaying: Boolean,
        kickoff: Boolean,
        captions: Boolean,
    ): List<Tile> =
        buildList {
            add(Tile.RELOAD)
            // A replay cannot be marked bad, so that tile is dropped.
            if (!replaying) add(Tile.BAD)
            if (kickoff) add(Tile.KICKOFF)
            if (captions) add(Tile.CAPTIONS)
        }

    /** The kickoff tile's face — what pressing it does, or that it is still starting or checking. */
    fun kickoffLabel(
        race: Boolean,
        ready: Boolean,
        wanted: Boolean,
    ): String = if (ready) "From ${if (race) "the start" else "kick-off"}" else if (wanted) "Starting\u2026" else "Checking\u2026"

    /**
     * The card strip's window start: moves up to a focus above it, slides down so a focus below it
     * is the last shown card, and stays in range.
     */
    fun stripStart(
        start: Int,
        focused: Int,
        count: Int,
    ): Int {
        var s = start
        if (focused < s) {
            s = focused
        } else if (focused >= s + CARDS_SHOWN) {
            // With 3 shown and focus 5, start becomes 3, so cards 3, 4 and 5 are shown.
            s = focused - CARDS_SHOWN + 1
        }
        // The clamp keeps start at least 0 even when count is 0; it does not keep the whole window
        // inside count.
        return s.coerceIn(0, (count - 1).coerceAtLeast(0))
    }

    /** The score a card shows: none before the game, a dash when hidden, else the trimmed score. */
    fun cardScore(
        score: String?,
        state: GameState,
        hidden: Boolean,
    ): String =
        when {
            state == GameState.PRE -> ""
            // An en dash, not a hyphen.
            hidden -> "–"
            else -> score?.trim().orEmpty()
        }

    /** The line under the lit card. */
    fun cardDetail(
        g: Game,
        replaying: Boolean,
        start: (Game) -> String,
    ): String =
        when {
            // Replay wins over every game state, the red zone included.
            replaying -> "Watching from the start"
            g.state == GameState.PRE -> "Starts ${start(g)}"
            g.isRedZone -> RedZone.slotLine(g)
            g.isEventCard -> g.eventCard().subtitle.ifBlank { g.detail }
            else -> g.detail
        }

    /** Whether the fixes rung is shown: only when the first card is shown. */
    fun fixesOn(shownAt: Int): Boolean = shownAt == 0
}

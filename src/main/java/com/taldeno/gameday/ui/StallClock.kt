package com.taldeno.gameday.ui

/**
 * The stall detector's memory, as a pure step function.
 *
 * A stream whose buffer won't top up, a position that stops moving while the
 * player claims READY, or a frame count that stops climbing is called dead.
 * A LIVE source has no business in ENDED; a VOD's ENDED is left alone.
 */
class StallClock(
    private val bufferingLimitMs: Long,
    start: Long,
    private val kind: StreamKind = StreamKind.VOD,
) {
    /**
     * -1 marks "not buffering"; real timestamps are assumed non-negative.
     */
    private var bufferingSince = -1L
    private var lastPos = -1L
    private var posSince = start
    private var lastFrames = -1
    private var framesSince = start
    private var everReady = false

    /** Returns the reason to reload, or null if the stream is healthy. */
    fun sample(
        now: Long,
        playWhenReady: Boolean,
        state: Int,
        positionMs: Long,
        frames: Int?,
    ): Stall? {
        // Pausing resets every clock, so time spent paused never counts toward a stall.
        if (!playWhenReady) {
            // Not meant to be playing, so nothing can stall.
            bufferingSince = -1L; posSince = now; framesSince = now; lastPos = -1L
            return null
        }
        when (state) {
            // Player.STATE_BUFFERING
            2 -> {
                // The buffering clock starts on the first BUFFERING sample and keeps running until
                // READY or another state clears it.
                if (bufferingSince < 0L) bufferingSince = now
                // Generous until the first READY, the configured limit after.
                val patience = if (everReady) bufferingLimitMs else 20_000L
                if (now - bufferingSince > patience) return Stall.BUFFERING
                // Buffering is not a frozen position or picture, so those clocks are held fresh to
                // avoid a STOPPED or FROZEN right after READY returns.
                posSince = now; framesSince = now
            }
            // Player.STATE_READY
            3 -> {
                everReady = true
                bufferingSince = -1L
                // Any position change, backwards included, counts as progress.
                if (positionMs != lastPos) {
                    lastPos = positionMs; posSince = now
                } else if (now - posSince > 6_000L) {
                    return Stall.STOPPED
                }
                // Movement of the position and of the frame count are checked separately; either
                // alone can report a stall.
                if (frames != null) when {
                    frames != lastFrames -> { lastFrames = frames; framesSince = now }
                    // A count stuck at 0 isn't treated as frozen.
                    frames > 0 && now - framesSince > 6_000L -> return Stall.FROZEN
                } else {
                    // No frame count available: keep the frame clock fresh.
                    framesSince = now
                }
            }
            // Player.STATE_ENDED
            4 -> {
                // A live feed never ends: ENDED means the source stopped producing.
                if (kind == StreamKind.LIVE) return Stall.ENDED
                // A VOD reaching its end is normal, so all clocks are reset and nothing is
                // reported.
                bufferingSince = -1L; posSince = now; framesSince = now
            }
            else -> { bufferingSince = -1L; posSince = now; framesSince = now }
        }
        return null
    }
}

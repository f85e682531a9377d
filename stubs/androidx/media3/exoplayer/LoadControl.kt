// Stand-in for androidx.media3.exoplayer LoadControl, DefaultLoadControl and DecoderCounters (media3-exoplayer).
// The player stand-in buffers nothing and has no decoders: the load control keeps the durations it is given, and
// the counters are never handed out.
package androidx.media3.exoplayer

interface LoadControl

class DefaultLoadControl private constructor(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
) : LoadControl {
    class Builder {
        private var durations = intArrayOf(50_000, 50_000, 1_000, 2_000)

        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int) =
            apply { durations = intArrayOf(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs) }

        fun build() = DefaultLoadControl(durations[0], durations[1], durations[2], durations[3])
    }
}

class DecoderCounters {
    @JvmField var renderedOutputBufferCount = 0

    /** Makes counts written on the playback thread visible to the caller's. */
    @Synchronized fun ensureUpdated() {}
}

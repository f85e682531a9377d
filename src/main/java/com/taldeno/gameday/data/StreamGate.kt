package com.taldeno.gameday.data

import com.taldeno.gameday.diag.YagiLog
import java.io.InterruptedIOException

/**
 * One stream connection at a time: an open waits until the last connection
 * closes, and a newer load hangs up the connection it supersedes.
 */
class StreamGate(
    /** How long an open waits for the last connection to close before giving up. */
    private val maxWaitMs: Long = MAX_WAIT_MS,
    private val log: (String) -> Unit = {},
    /** Clock for [lastPlayerUse]. */
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** An open the gate can ask to hang up. */
    fun interface Line {
        fun hangUp()
    }

    // Read and written only under lock.
    private var holder: Line? = null

    /** The load the holder acquired the gate for. */
    private var holderLoad = 0L

    /** Whether the holder came in through [tryAcquire] and gives way to any [acquire]. */
    private var holderYields = false

    /** When a player last took or left the gate, or a new load began. */
    @Volatile
    var lastPlayerUse = 0L
        private set

    private var latest = 0L
    private val lock = Object()

    /** The newest load. */
    val currentLoad: Long
        get() = synchronized(lock) { latest }

    /** Whether a connection holds the gate. */
    val busy: Boolean
        get() = synchronized(lock) { holder != null }

    /**
     * Starts a new load: wakes the waiters and asks the current holder to hang
     * up. The gate stays held until that holder releases it.
     */
    fun newLoad(): Long {
        val (load, prey) = synchronized(lock) {
            // Every earlier load number is now below latest, so waiters holding one throw
            // Superseded once woken.
            latest++
            lastPlayerUse = now()
            // Wakes waiters so they see the newer load at once instead of after their poll.
            lock.notifyAll()
            latest to holder
        }
        // Hung up outside the lock, so a holder that releases from hangUp cannot deadlock against
        // this thread.
        prey?.hangUp()
        return load
    }

    /**
     * Blocks until [line] holds the gate. A holder that yields, or that holds an
     * older load, is asked once to hang up; otherwise the wait lasts until the
     * holder releases.
     *
     * @throws Superseded when [load] is no longer the newest.
     * @throws InterruptedIOException if cancelled, interrupted, or the last
     *   connection stays open past the wait budget.
     */
    @Throws(InterruptedIOException::class)
    fun acquire(line: Line, load: Long, cancelled: () -> Boolean = { false }) {
        val start = System.nanoTime()
        synchronized(lock) {
            // the holder already asked to hang up, so each holder is asked only once
            var hit: Line? = null
            var waiting = false
            while (true) {
                // Checked first on every pass, so a newer load beats both cancellation and a free
                // gate.
                if (load < latest) {
                    if (waiting) log("STREAM request dropped while waiting: a newer one began")
                    throw Superseded()
                }
                // The callback is polled only between waits, so cancellation is seen within
                // POLL_MS.
                if (cancelled()) throw InterruptedIOException("hung up before it connected")
                val holder = this.holder
                if (holder == null) {
                    this.holder = line
                    holderLoad = load
                    // A blocking holder never yields to later tryAcquire callers.
                    holderYields = false
                    lastPlayerUse = now()
                    if (waiting) log("STREAM connecting after the last connection closed (${(System.nanoTime() - start) / 1_000_000} ms)")
                    return
                }
                // A holder of the same or a newer load is waited out, never hung up on.
                if ((holderYields || holderLoad < load) && hit !== holder) {
                    holder.hangUp()
                    hit = holder
                }
                // Remaining budget in ms; with the 35 000 ms default, a wait begun 34 980 ms ago
                // has 20 ms left.
                val s = maxWaitMs - (System.nanoTime() - start) / 1_000_000
                if (s <= 0) {
                    log("STREAM request gave up: the last connection is still open after $maxWaitMs ms")
                    throw InterruptedIOException("the last stream connection is still open")
                }
                if (!waiting) log("STREAM waiting for the last connection to close")
                // Capped at POLL_MS so cancellation and the budget are rechecked even without a
                // notify.
                try { lock.wait(minOf(s, POLL_MS)); waiting = true }
                catch (e: InterruptedException) {
                    // The interrupt flag is not restored here.
                    throw InterruptedIOException("cancelled while waiting for the connection")
                }
            }
        }
    }

    /** Claims the gate only if it is free, never waiting or hanging anyone up.
     *  Such a holder gives way to any [acquire]. */
    fun tryAcquire(line: Line): Boolean = synchronized(lock) {
        // Leaves holderLoad and lastPlayerUse unchanged, as such a holder is not a player.
        if (holder != null) false else {
            holder = line
            holderYields = true
            true
        }
    }

    /** Frees the gate if [line] holds it; any other line changes nothing. */
    fun release(line: Line) {
        synchronized(lock) {
            // Identity check, so a stale line releasing late cannot free a newer holder.
            if (holder !== line) return
            // Only blocking holders count as player use.
            if (!holderYields) lastPlayerUse = now()
            holder = null
            holderYields = false
            // Waiters recheck and the first to wake claims the gate.
            lock.notifyAll()
        }
    }

    /** Thrown when a newer load began before this one connected. */
    class Superseded : InterruptedIOException("a newer stream load began")

    companion object {
        const val MAX_WAIT_MS = 35_000L
        const val POLL_MS = 50L

        /** The process-wide gate, logging to YagiLog. */
        val shared = StreamGate(log = { YagiLog.i("YagiPlay", it) })
    }
}

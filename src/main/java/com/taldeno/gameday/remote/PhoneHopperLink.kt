package com.taldeno.gameday.remote

import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.hopper.HopperStore
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import java.io.IOException
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The phone link over the local network: owns the pairing server and publishes its state.
 *
 * The listener runs while the app is in the foreground and either a pairing code is being
 * shown or a phone is paired. Every state change is posted onto the single [ops] executor
 * and runs there in order. A listener stops by itself after 4 hours.
 */
class PhoneHopperLink(
    store: HopperStore,
    world: () -> HopperWorld,
    private val lan: () -> InetAddress?,
    private val page: () -> String,
    private val log: (String) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
    private val ops: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "PhoneHopperLink").apply { isDaemon = true }
    },
    browse: () -> PhoneWorld = { PhoneWorld() },
    /** Without it the phone gets no subtitle API. */
    subs: OwnSubsDesk? = null,
) {
    companion object {
        /**
         * Answer given whenever a request arrives before the app has set the matching callback.
         */
        const val NOT_READY = "Your TV can't switch right now"
    }

    // The callback is read at each request, so setting onHop later takes effect without rebuilding
    // the API.
    private val api = PhoneHopperApi(store, world, { key ->
        onHop?.invoke(key) ?: HopAnswer.no(NOT_READY)
    }, clock)

    private val subsApi = subs?.let { PhoneSubsApi(it) }

    private val phone = PhoneApi(browse, { target ->
        onPlay?.invoke(target) ?: HopAnswer.no(NOT_READY)
    }, clock, subs = subsApi)

    /** Set by the app: starts a play, or says why not. */
    @Volatile var onHop: ((String) -> HopAnswer)? = null
    // Read at each play request; null means the phone is told the TV can't switch.
    @Volatile var onPlay: ((PhonePlay) -> HopAnswer)? = null

    private val _state = MutableStateFlow<PhoneLinkState>(PhoneLinkState.Off)
    val state: StateFlow<PhoneLinkState> = _state

    // -- Mutable state: lives on [ops] only. --
    private var front = true
    // Counts open code screens, so two overlapping screens keep the listener until both close.
    private var showing = 0
    private var server: PhoneHopperServer? = null
    private var host: String? = null
    private var expiry: ScheduledFuture<*>? = null

    /** A pairing code was shown (true) or hidden (false). */
    fun showCode(on: Boolean) = later { showing = (showing + if (on) 1 else -1).coerceAtLeast(0); settle() }

    /** The app came to the foreground (true) or left it (false). */
    fun foreground(on: Boolean) = later { front = on; settle() }

    /** Ends the current pairing. */
    fun disconnect() = later { end("disconnected"); settle() }

    /** Ends the pairing and shuts the executor down; later calls are dropped. */
    fun close() {
        // Queued before shutdown so the end still runs; calls made after shutdown are rejected and
        // dropped by later.
        later { end("closed") }
        ops.shutdown()
    }

    /** Test seam: drain the queue. */
    internal fun flush() {
        // An empty task completes only after everything queued before it, so waiting on it drains
        // the queue.
        ops.submit {}.get(5, TimeUnit.SECONDS)
    }

    // -------------------------------------------------------------- //
    //  On [ops] now.                                                 //
    // -------------------------------------------------------------- //

    /** Starts or stops the listener to match the current state, then publishes it. */
    private fun settle() {
        // Background always wins: the listener stops even while paired or while a code is shown.
        if (!front) {
            end("app in the background")
        } else if (server == null && showing > 0) {
            begin()
        } else if (server != null && !server!!.isPaired && showing == 0) {
            // A code nobody is looking at is not kept running.
            end("code closed, no phone")
        }
        publish()
    }

    private fun begin() {
        // Without a LAN address nothing starts, so publish reports NoNetwork while a code is
        // wanted.
        val ip = lan() ?: return // no LAN address: nothing to listen on
        // 14,400,000 ms is 4 × 60 × 60 × 1000, the listener's lifetime.
        val at = clock() + 14_400_000L // 4 hours
        lateinit var s: PhoneHopperServer
        // Callbacks act only while this server is still the current one.
        s = PhoneHopperServer(page(), api, phone, subsApi, at,
            onPaired = {
                later {
                    // A stale callback from a stopped server could otherwise publish or expire the
                    // current one.
                    if (server === s) {
                        log("phone hopper: phone paired")
                        HomeMemory.note(UseEvent.PHONE_PAIRED)
                        publish()
                    }
                }
            },
            onExpired = { later { if (server === s) expire() } },
            clock = clock, random = random,
        )
        try {
            s.start(ip)
        } catch (e: IOException) {
            // Stopped so a half-started server releases what it took; server stays null.
            s.stop()
            return
        }
        server = s
        host = ip.hostAddress
        log("phone hopper: listening for a code")
        // Both this task and the server's own expiry end the link; whichever comes first wins, and
        // the identity check makes the other a no-op.
        expiry = ops.schedule({ if (server === s) expire() }, 14_400_000L, TimeUnit.MILLISECONDS)
    }

    /** The listener's 4 hours are up. */
    private fun expire() {
        end("4 hours up")
        // Settle may start a fresh listener at once if a code is still shown in the foreground.
        settle()
    }

    private fun end(why: String) {
        // Logged only when a listener was actually running, since end is called repeatedly.
        if (server != null) log("phone hopper: ended, $why")
        server?.stop()
        server = null
        host = null
        // false lets a running expiry task finish instead of interrupting it.
        expiry?.cancel(false)
        expiry = null
    }

    private fun publish() {
        val s = server
        val h = host
        _state.value =
            if (s != null && h != null) {
                // The URL is built from the host captured at start, so it names the address the
                // server listens on.
                if (s.isPaired) PhoneLinkState.Connected(s.url(h)) else PhoneLinkState.Pairing(s.url(h))
            } else {
                // No listener: a code was asked for in the foreground, so there is no network.
                if (showing > 0 && front) PhoneLinkState.NoNetwork else PhoneLinkState.Off
            }
    }

    private fun later(op: () -> Unit) {
        // runCatching swallows the rejection thrown after close, so late calls are dropped
        // silently.
        runCatching { ops.execute(op) }
    }
}

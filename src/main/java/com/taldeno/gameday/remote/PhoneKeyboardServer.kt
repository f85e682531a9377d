package com.taldeno.gameday.remote

import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves the phone keyboard page on the LAN under [PREFIX] and a random token. The phone posts the
 * field as [form] describes it; each parsed [PhoneInput] goes to [onInput]. Once a final input has
 * been accepted, every further request is refused and the server stops after replying.
 */
class PhoneKeyboardServer(
    private val form: PhoneForm,
    private val page: String,
    private val onInput: (PhoneInput) -> Unit,
    private val limitPerMinute: Int = LIMIT_PER_MINUTE,
    private val clock: () -> Long = { System.currentTimeMillis() },
    random: SecureRandom = SecureRandom()
) {
    val token: String = newToken(random)

    // Set once by stop(); a stopped server cannot be started again.
    private val stopped = AtomicBoolean(false)

    // Set by the first accepted final input; after that every request is refused.
    private val spent = AtomicBoolean(false)
    private val limiter = RateLimiter(limitPerMinute, 60_000L)

    private val http = LanHttp(
        threadName = "PhoneKeyboard",
        prefix = PREFIX,
        token = token,
        members = limiter,
        strangers = limiter,
        clock = clock,
        handler = object : LanHandler {
            override fun check(method: String, sub: String): LanResponse? =
                if (sub.isNotEmpty() || spent.get()) LanResponse.status(403) else null

            override fun handle(method: String, sub: String, query: String, body: ByteArray?): LanResponse {
                // A request with no body is the page load; any body is treated as a submitted
                // field.
                if (body == null) return LanResponse.html(page)
                val input = PhonePayload.parse(form, String(body, Charsets.UTF_8))
                    ?: return LanResponse.status(400)
                return deliver(input)
            }
        }
    )

    val port: Int get() = http.port
    val isRunning: Boolean get() = http.isRunning && !stopped.get()

    /** Fails once the server has been stopped. */
    @Synchronized
    fun start(address: InetAddress): Int {
        // Checked under the same lock stop() takes, so start cannot race a stop.
        check(!stopped.get()) { "start once" }
        return http.start(address)
    }

    fun url(host: String): String = "http://$host:$port$PREFIX$token"

    fun stop() {
        synchronized(this) {
            // Only the first caller stops http; later calls return at once.
            if (!stopped.compareAndSet(false, true)) return
        }
        http.stop()
    }

    /**
     * Hands the input over under the same lock stop() takes, so nothing reaches onInput after the
     * server has been stopped. A final input stops the server once its reply has been sent.
     */
    private fun deliver(input: PhoneInput): LanResponse {
        // Claiming spent before delivery lets only one final input through even when two arrive at
        // once; later ones get 403.
        if (input.final && !spent.compareAndSet(false, true)) return LanResponse.status(403)
        synchronized(this) {
            // Checked under the lock so stop() cannot slip in between this test and onInput.
            if (stopped.get()) return LanResponse.status(503)
            onInput(input)
        }
        // Stopping in onSent lets the reply reach the phone before the server shuts down.
        return LanResponse(200, "application/json", OK_JSON, after = if (input.final) ::stop else null)
    }

    companion object {
        const val LIMIT_PER_MINUTE = 20
        const val PREFIX = "/k/"
        const val TOKEN_LENGTH = 26
        const val MAX_BODY = 4096
        const val MAX_HEAD = 4096

        // Encoded once and reused for every reply.
        private val OK_JSON = """{"ok":true}""".toByteArray()

        fun newToken(random: SecureRandom): String = LanHttp.newToken(random)
    }
}

package com.taldeno.gameday.remote

import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The phone half of the Setup Hopper, served on the LAN under [PREFIX] and a random token. The bare
 * link returns [page]; [PhoneHopperApi.GETS] and [PhoneHopperApi.POSTS] are always reachable, the
 * [PhoneApi] routes only when [phone] is given, and the [PhoneSubsApi] routes only when [subs] is given.
 *
 * Every request at or after [expiresAt] is refused with 403 and reported through [onExpired]; the first
 * request that passes the checks reports [onPaired].
 */
class PhoneHopperServer(
    private val page: String,
    private val api: PhoneHopperApi,
    private val phone: PhoneApi? = null,
    private val subs: PhoneSubsApi? = null,
    private val expiresAt: Long,
    private val onPaired: () -> Unit = {},
    private val onExpired: () -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
    random: SecureRandom = SecureRandom(),
    memberLimit: Int = MEMBER_LIMIT,
    strangerLimit: Int = STRANGER_LIMIT
) {
    val token: String = LanHttp.newToken(random)

    private val paired = AtomicBoolean(false)

    private val http = LanHttp(
        threadName = "PhoneHopper",
        prefix = PREFIX,
        token = token,
        members = RateLimiter(memberLimit, 60_000L),
        strangers = RateLimiter(strangerLimit, 60_000L),
        clock = clock,
        handler = object : LanHandler {
            override fun check(method: String, sub: String): LanResponse? {
                // Checked first, before any route is matched.
                if (clock() >= expiresAt) {
                    // onExpired runs on every refused request, not once, so it must tolerate
                    // repeated calls.
                    onExpired()
                    return LanResponse.status(403)
                }
                // A GET route only counts as known while the api that serves it is present, so a
                // missing phone or subs answers 404 rather than reaching handle.
                val tv = phone != null && PhoneApi.isGet(sub)
                val hopper = subs != null && sub == "/subs"
                val known = sub.isEmpty() || sub in PhoneHopperApi.GETS || tv || hopper
                // POST routes are gated the same way; a sub both known and carried is treated as
                // known and must be a GET.
                val carried = sub in PhoneHopperApi.POSTS || phone?.let { sub in PhoneApi.POSTS } == true ||
                    subs?.let { sub in PhoneSubsApi.POSTS } == true
                if (!known && !carried) return LanResponse.json(404, NOT_FOUND)
                // Known routes accept only GET and carried routes only POST; any other method gets
                // 405 after expiry and 404 have been ruled out.
                if (method != if (known) "GET" else "POST") return LanResponse.status(405)
                // compareAndSet makes onPaired fire exactly once, even when the first requests
                // arrive together; rejected requests never count as pairing.
                if (paired.compareAndSet(false, true)) onPaired()
                return null
            }

            override fun handle(method: String, sub: String, query: String, body: ByteArray?): LanResponse =
                handle(method, sub, query, body, emptyMap())

            override fun handle(
                method: String,
                sub: String,
                query: String,
                body: ByteArray?,
                headers: Map<String, String>
            ): LanResponse {
                // The empty sub is the bare token link and always serves the page.
                if (sub.isEmpty()) return LanResponse.html(page)

                // Subs routes are tried before phone routes, then the base api; a null from the
                // chosen api becomes the shared 404.
                val answer = when {
                    // A body's presence, not the method, picks get or post here, since check
                    // already tied each route to its method.
                    subs != null && body == null && sub == "/subs" -> subs.get(sub)
                    subs != null && body != null && sub in PhoneSubsApi.POSTS -> subs.post(sub, body, headers)
                    phone != null && body == null && PhoneApi.isGet(sub) -> phone.get(sub, query)
                    phone != null && body != null && sub in PhoneApi.POSTS ->
                        phone.post(sub, String(body, Charsets.UTF_8))
                    body == null -> api.get(sub)
                    else -> api.post(sub, String(body, Charsets.UTF_8))
                } ?: return LanResponse.json(404, NOT_FOUND)

                return LanResponse.json(answer.code, answer.json)
            }
        },
        4,
        16,
        // Subtitle uploads get their own body cap; everything else stays at 4 KiB.
        { sub, headers -> if (subs != null && sub == "/subs/upload") PhoneSubsApi.maxUpload(headers) else 4 * 1024 }
    )

    val port: Int get() = http.port
    val isRunning: Boolean get() = http.isRunning
    val isPaired: Boolean get() = paired.get()

    fun start(address: InetAddress): Int = http.start(address)

    fun url(host: String): String = "http://$host:$port$PREFIX$token"

    fun stop() = http.stop()

    companion object {
        const val PREFIX = "/h/"
        const val MEMBER_LIMIT = 180
        const val STRANGER_LIMIT = 30
        // Four hours: 4 × 60 × 60 × 1000 = 14,400,000 ms.
        const val SESSION_MS = 4 * 60 * 60 * 1000L
        private const val NOT_FOUND = "{\"ok\":false,\"error\":\"Nothing here\"}"
    }
}

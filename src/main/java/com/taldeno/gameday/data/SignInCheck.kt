/*
 * Turns a provider's sign-in JSON, thrown errors and playlist probes into SignInResult values,
 * then turns each result into a sentence for the user. parse reads the user_info block, checking
 * auth first and then status before expiry. fromError maps exceptions to results. playlistHead
 * fetches with one agent and then the other, reads only the head of the body through readHead, and
 * classifies it with headResult. ProviderGuard is checked before probing and is told about 429
 * answers, so a pause becomes Limited. message formats dates and times with the shared English
 * formatters in the zone it is given.
 */
package com.taldeno.gameday.data

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads the sign-in answer of a provider (its user_info block), probes playlist
 * links, and turns the outcome into a message for the user.
 */
object SignInCheck {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    private val day = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
    private val clock = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

    fun parse(
        body: String,
        now: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
    ): SignInResult {
        // If the body fails to parse, or its root is not an object, the result is NotProvider, the
        // same as when user_info is missing.
        val root = runCatching { json.parseToJsonElement(body.trim()) }.getOrNull()
            as? JsonObject ?: return SignInResult.NotProvider
        val user = root["user_info"] as? JsonObject ?: return SignInResult.NotProvider

        val auth = parseStr(user, "auth")
        // Only "1" or "true" counts as signed in, so a missing auth value also gives WrongLogin.
        if (auth != "1" && auth != "true") return SignInResult.WrongLogin

        // null or "0" means no expiry
        val expSecs = parseStr(user, "exp_date")?.toLongOrNull()?.takeIf { it > 0 }
        // The date depends on the zone, so a time just after midnight UTC can still fall on the
        // previous day in a zone west of UTC.
        val expires = expSecs?.let { Instant.ofEpochSecond(it).atZone(zone).toLocalDate() }
        val status = parseStr(user, "status")
        val cap = parseStr(user, "max_connections")?.toIntOrNull()
        val serverZone = ServerClock.zone(root["server_info"] as? JsonObject)?.id

        return when {
            // The status wins over exp_date.
            status.equals("Expired", true) -> SignInResult.Expired(expires)
            // Any status other than Active or Expired (case ignored) becomes Inactive. A missing
            // status falls through to the expiry check, so an Active account whose exp_date is
            // past still gives Expired.
            status != null && !status.equals("Active", true) -> SignInResult.Inactive(status)
            expSecs != null && expSecs < now.epochSecond -> SignInResult.Expired(expires)
            else -> SignInResult.Ok(expires, cap, serverZone)
        }
    }

    /**
     * Blank values and the literal text "null" count as absent. Numbers are read from their text,
     * so 5 and "5" give the same result.
     */
    private fun parseStr(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim()
            ?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Exceptions that match no branch end as Unreachable, just like IOException.
     */
    fun fromError(e: Throwable): SignInResult = when (e) {
        is ProviderGuard.Paused -> SignInResult.Limited(e.until)
        is ProviderHttpException -> when (e.code) {
            // A 401 means the login was refused
            401 -> SignInResult.WrongLogin
            404 -> SignInResult.NotProvider
            else -> SignInResult.ServerError(e.code)
        }
        // A malformed address counts as an input fault.
        is IllegalArgumentException -> SignInResult.NotProvider
        is IOException -> SignInResult.Unreachable
        else -> SignInResult.Unreachable
    }

    /**
     * Joins the parts with " · ", as in "Signed in · no expiry date · 2 connections". A null
     * connection count is left out.
     */
    fun message(r: SignInResult, zone: ZoneId = ZoneId.systemDefault()): String = when (r) {
        is SignInResult.Ok -> listOfNotNull(
            "Signed in",
            r.expires?.let { "expires ${it.format(day)}" } ?: "no expiry date",
            r.connections?.let { "$it connection" + if (it == 1) "" else "s" },
        ).joinToString(" · ")

        SignInResult.WrongLogin ->
            "Wrong username or password. Check them and try again."

        is SignInResult.Expired -> {
            val on = r.on?.let { "This account expired on ${it.format(day)}." } ?: "This account has expired."
            "$on Renew it with your provider, then sign in again."
        }

        is SignInResult.Inactive ->
            "Your provider says this account is ${r.status.lowercase()}. Contact them to sort it out."

        SignInResult.NotProvider ->
            "That server didn't answer like an IPTV provider. Check the address, including the port."

        SignInResult.Unreachable ->
            "Couldn't reach the server. Check the address and your internet connection."

        is SignInResult.ServerError ->
            "The server had a problem (error ${r.code}). Try again in a few minutes."

        is SignInResult.Limited -> {
            // until is in epoch milliseconds and is shown only as a clock time in the zone, such
            // as "9:05 PM".
            val t = Instant.ofEpochMilli(r.until).atZone(zone).format(clock)
            "Your provider is limiting requests. Try again at $t."
        }

        is SignInResult.PlaylistFound ->
            if (r.guide) "Playlist found · with a TV guide" else "Playlist found"

        SignInResult.NotPlaylist ->
            "That link didn't give a playlist. Check it's the M3U link your provider sent."

        SignInResult.PlaylistRefused ->
            "Your provider refused that link. It may have expired: ask them for a new one."
    }

    // Bytes read from the front of a playlist when sniffing it.
    const val HEAD_BYTES = 64 * 1024

    /**
     * Checks that a playlist link answers with an M3U, trying the other player
     * agent when the first one is refused. Only the head of the body is read.
     */
    fun playlistHead(agent: String, fetch: (String) -> GuideResponse): SignInResult {
        // A pause that is already active returns Limited without fetching anything.
        try { ProviderGuard.check() } catch (e: ProviderGuard.Paused) {
            return SignInResult.Limited(e.until)
        }
        val order = listOf(agent, otherAgent(agent))
        for ((i, ua) in order.withIndex()) {
            val response = try {
                fetch(ua)
            } catch (e: Exception) {
                return fromError(e)
            }
            // use closes each response before the next try or the return.
            val result = response.use { r ->
                when (r.code) {
                    200 -> {
                        // A 200 answer with no body, or with a head that does not look like a
                        // playlist, gives NotPlaylist.
                        val head = r.body?.let(::readHead)
                        (head?.let { headResult(it, ua) } ?: SignInResult.NotPlaylist)
                    }
                    404, 410 -> SignInResult.NotPlaylist
                    // A null result means "try the next agent". On the second agent the same
                    // refusal gives PlaylistRefused.
                    401, 403 -> if (i == order.lastIndex) SignInResult.PlaylistRefused else null
                    // Returns at once with no retry. record may throw Paused, which turns the
                    // answer into Limited instead of ServerError(429).
                    429 -> return try {
                        ProviderGuard.record(429); SignInResult.ServerError(429)
                    } catch (e: ProviderGuard.Paused) { SignInResult.Limited(e.until) }
                    else -> SignInResult.ServerError(r.code)
                }
            }
            // A refusal before the last agent moves on to the next one.
            if (result != null) return result
        }
        return SignInResult.PlaylistRefused
    }

    /** The agent to retry with: VLC's, or the default one when [agent] is already VLC's. */
    fun otherAgent(agent: String): String =
        if (agent == PlayerIdentity.VLC.agent) PlayerIdentity.DEFAULT.agent
        else PlayerIdentity.VLC.agent

    /**
     * Reads up to [max] bytes from the front of a playlist stream, unpacking it
     * first with Xmltv.unpacked.
     */
    fun readHead(input: InputStream, max: Int = HEAD_BYTES): String {
        val src = Xmltv.unpacked(input)
        val buf = ByteArray(max)
        var got = 0
        while (got < max) {
            // An EOFException from the unpacked stream is treated as the end of input, so a
            // cut-off compressed body keeps whatever was read.
            val n = try { src.read(buf, got, max - got) } catch (e: EOFException) { -1 }
            if (n < 0) break
            got += n
        }
        // The cut at max bytes can split a multi-byte character at the end. The decoder replaces
        // it rather than failing.
        return String(buf, 0, got, Charsets.UTF_8)
    }

    fun headResult(head: String, agent: String): SignInResult {
        // Strips a byte-order mark and leading whitespace so the header test sees the first real
        // text.
        val body = head.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        val m3u = body.startsWith("#EXTM3U", ignoreCase = true)
        // A body without the #EXTM3U header still passes if it contains #EXTINF, but then guide
        // stays false.
        if (!m3u && !body.contains("#EXTINF", ignoreCase = true))
            return SignInResult.NotPlaylist
        var guide = false
        // Only the header line is parsed, to see whether it names any EPG URLs. The entry callback
        // does nothing.
        if (m3u) M3u.parse(
            body.substringBefore('\n').toByteArray().inputStream(),
            onHeader = { guide = it.epgUrls.isNotEmpty() },
        ) {}
        return SignInResult.PlaylistFound(agent, guide)
    }
}

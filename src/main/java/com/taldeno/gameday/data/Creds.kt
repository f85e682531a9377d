package com.taldeno.gameday.data

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId

/** Provider credentials and the urls built from them; [NONE] when nothing is entered. */
data class Creds(val server: String, val user: String, val pass: String, val m3u: String = "") {
    /**
     * An m3u url alone does not count; only a server, user and pass together make the credentials
     * set.
     */
    val isSet get() = server.isNotBlank() && user.isNotBlank() && pass.isNotBlank()
    /**
     * User and pass are percent-encoded as path segments so reserved characters cannot split the
     * path.
     */
    fun streamUrl(streamId: Long, ext: String) = "$server/live/${enc(user)}/${enc(pass)}/$streamId.$ext"
    fun api(params: String) = "$server/player_api.php?username=${enc(user)}&password=${enc(pass)}$params"
    /** The provider's xmltv guide url. */
    fun xmltvUrl() = "$server/xmltv.php?username=${enc(user)}&password=${enc(pass)}"

    /**
     * A catch-up url for "watch the live channel [streamId] from [start], [durationMin] long". See
     * [TimeshiftForm] for the two shapes; the start is formatted by [ServerClock]. The duration is
     * in **minutes** and is clamped to at least 1.
     */
    fun timeshiftUrl(streamId: Long, start: Instant, durationMin: Int, zone: ZoneId, ext: String, form: TimeshiftForm = TimeshiftForm.PATH): String {
        val at = ServerClock.startString(start, zone)
        // A duration of zero or less still asks for one minute rather than an empty span.
        val minutes = durationMin.coerceAtLeast(1)
        return when (form) {
            TimeshiftForm.PATH -> "$server/timeshift/${enc(user)}/${enc(pass)}/$minutes/$at/$streamId.$ext"
            // The extension parameter is only sent for streams other than .ts.
            TimeshiftForm.PHP -> "$server/streaming/timeshift.php?username=${enc(user)}&password=${enc(pass)}" +
                "&stream=$streamId&start=$at&duration=$minutes" +
                (if (ext == "ts") "" else "&extension=$ext")
        }
    }

    /** Keeps the login out of logs: only the host and whether the credentials are set. */
    override fun toString() = "Creds(server=${ProviderLink.host(server)}, set=$isSet)"

    companion object {
        /**
         * All three fields blank, so isSet is false for this value.
         */
        val NONE = Creds("", "", "")
        /** Percent-encode a username/password path segment, with spaces as %20. */
        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** Credentials from one `server`, `user`, `pass` tuple. With no xtream login an m3u url can
         *  stand in for the whole tuple. */
        fun of(server: String, user: String, pass: String, m3u: String): Creds =
            if (user.isBlank() && m3u.isNotBlank()) ProviderLink.parse(m3u) ?: NONE
            else Creds(ProviderLink.server(server) ?: server.trim().trimEnd('/'), user, pass)
    }
}

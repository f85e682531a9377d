package com.taldeno.gameday.diag

import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.PlaylistLogin
import com.taldeno.gameday.data.PlaylistSource
import com.taldeno.gameday.data.ProviderLink
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The values from the saved [Creds], the playlist log-in and the guide URLs that must never reach
 * the log: the hosts, the user names and the passwords.
 */
class Secrets(hosts: Collection<String>, users: Collection<String>, passes: Collection<String>) {

    /**
     * Each list is trimmed, de-duplicated and sorted longest first.
     */
    internal val hosts = clean(hosts)
    internal val users = clean(users)
    internal val passes = clean(passes)

    /**
     * For "a b", forms gives "a b", "a+b", "a%20b" and the decoded "a b"; duplicates collapse in
     * clean.
     */
    companion object {
        /** An empty set: nothing to mask. */
        val NONE = Secrets(emptyList(), emptyList(), emptyList())

        /**
         * Built from the credentials, the playlist log-in and the guide URLs. The hosts come from
         * every URL; users and passwords are taken in each of their spellings.
         */
        fun of(c: Creds, playlist: PlaylistLogin? = null, guides: List<String> = emptyList()): Secrets {
            // The m3u link may carry its own user and password; ask the parser for them.
            val fromM3u = c.m3u.takeIf(String::isNotBlank)?.let(ProviderLink::parse)
            // Both the saved user and the one parsed from the m3u link are kept; a null from
            // either is skipped.
            val users = listOfNotNull(c.user, fromM3u?.user)
            val passes = listOfNotNull(c.pass, fromM3u?.pass)
            // Playlist EPG may hold several URLs, so it is split before hosts are taken.
            val otherUrls = (playlist?.let { listOf(it.url) + PlaylistSource.splitUrls(it.epg) } ?: emptyList()) + guides
            return Secrets(
                hosts = (listOf(c.server, c.m3u) + otherUrls).filter(String::isNotBlank).map(ProviderLink::host),
                users = users.flatMap(::forms),
                passes = passes.flatMap(::forms),
            )
        }

        /**
         * The spellings a secret may take in a log: as is, form-encoded, percent-encoded with
         * `%20` for a space, and decoded.
         */
        private fun forms(v: String): List<String> = listOfNotNull(
            v,
            runCatching { URLEncoder.encode(v, "UTF-8") }.getOrNull(),
            runCatching { URLEncoder.encode(v, "UTF-8").replace("+", "%20") }.getOrNull(),
            runCatching { URLDecoder.decode(v, "UTF-8") }.getOrNull(),
        )

        // Blank entries are dropped, because an empty value would match everywhere.
        private fun clean(values: Collection<String>): List<String> = values
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            // Longest first, so a value is replaced before any shorter value it contains.
            .sortedByDescending(String::length)
    }
}

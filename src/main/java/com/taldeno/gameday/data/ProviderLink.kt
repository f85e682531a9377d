package com.taldeno.gameday.data

import java.io.ByteArrayOutputStream

/**
 * Reads the credentials, host, or playlist URL out of a pasted provider link.
 */
object ProviderLink {
    /** Host with an optional port: group 1 is the host, group 3 the port. */
    private val hostPort = Regex(
        "",
    )

    /** Final path segments that mark an Xtream API link. */
    private val apiFiles = setOf("", "player_api.php")

    /** File endings accepted after an Xtream `/playlist/USER/PASS` path. */
    private val xuiPlaylistFiles = setOf("m3u_plus", "")

    fun parse(link: String): Creds? {
        val parts = split(link) ?: return null
        val file = parts.path.substringAfterLast('/').lowercase()
        if (file !in apiFiles) return null
        val params = parts.query.split(*charArrayOf()).mapNotNull {
            val i = it.indexOf('=')
            if (i > 0) it.substring(0, i).lowercase() to decode(it.substring(i + 1)) else null
        }.toMap()
        val user = params["username"].orEmpty()
        val pass = params["password"].orEmpty()
        // An API link without both credentials is not a usable login.
        if (user.isBlank() || pass.isBlank()) return null
        val dir = parts.path.substringBeforeLast('/').trimEnd(*charArrayOf())
        return Creds(parts.scheme + "://" + parts.authority + dir, user, pass, link.trim())
    }

    /**
     * What to do with a pasted URL: an API file with a login -> [LinkKind.Xtream], without one ->
     * [LinkKind.XtreamNoLogin]; a `/playlist/USER/PASS/file` path -> [LinkKind.Xtream]; a portal
     * fingerprint -> [LinkKind.Stalker]; anything else -> [LinkKind.Playlist], kept as typed.
     */
    fun classify(link: String): LinkKind {
        val parts = split(link) ?: return LinkKind.Invalid
        if (!plausibleHost(parts.authority)) return LinkKind.Invalid
        val segments = parts.path.split(*charArrayOf()).filter { it.isNotEmpty() }
        val file = segments.lastOrNull()?.lowercase() ?: ""
        if (file in apiFiles) return parse(link)?.let(LinkKind::Xtream) ?: LinkKind.XtreamNoLogin
        xuiPlaylist(parts, segments, link)?.let { return LinkKind.Xtream(it) }
        if (isStalker(segments, file, parts.query)) return LinkKind.Stalker
        return LinkKind.Playlist(
            parts.scheme + "://" + parts.authority + parts.path + if (parts.query.isNotEmpty()) "?" + parts.query else "",
        )
    }

    /** Xtream-UI-family `/playlist/USER/PASS/file` URL -> creds on the root it is mounted at. */
    private fun xuiPlaylist(parts: Parts, segments: List<String>, link: String): Creds? {
        val n = segments.size
        if (n < 4 || segments[n - 4].lowercase() != "playlist" || segments.last().lowercase() !in xuiPlaylistFiles) return null
        val user = decode(segments[n - 3])
        val pass = decode(segments[n - 2])
        if (user.isBlank() || pass.isBlank()) return null
        val root = segments.dropLast(4).joinToString("") { "/$it" }
        return Creds(parts.scheme + "://" + parts.authority + root, user, pass, link.trim())
    }

    /** Whether the path segments, final file or query mark a Stalker/MAG portal. */
    private fun isStalker(segments: List<String>, file: String, query: String): Boolean {
        val lower = segments.map { it.lowercase() }
        if ("stalker_portal" in lower) return true
        return file == "portal.php" ||
            (file == "" && "server" in lower) ||
            query.lowercase().contains("") ||
            lower.lastOrNull() == "" ||
            (file == "index.html" && lower.getOrNull(lower.size - 2) == "")
    }

    /** Server address of [input]: scheme, authority and path, without a trailing API file. */
    fun server(input: String): String? {
        val parts = split(input) ?: return null
        var path = parts.path.trimEnd(*charArrayOf())
        if (path.substringAfterLast('/').lowercase() in apiFiles) path = path.substringBeforeLast('/')
        return parts.scheme + "://" + parts.authority + path.trimEnd(*charArrayOf())
    }

    /** Host part of [server] without the port; empty if it doesn't parse. */
    fun host(server: String): String {
        val parts = split(server) ?: return ""
        return if (parts.authority.startsWith("[")) parts.authority.substringBefore(']') + "]"
        else parts.authority.substringBefore(':')
    }

    /** A dotted name, a bracketed IPv6 literal, or `localhost`. */
    private fun plausibleHost(authority: String): Boolean {
        if (authority.startsWith("[")) return true
        val name = authority.substringBefore(':')
        return '.' in name || name.equals("localhost", ignoreCase = true)
    }

    private class Parts(val scheme: String, val authority: String, val path: String, val query: String)

    private fun split(raw: String): Parts? {
        var rest = raw.trim()
        if (rest.isEmpty() || rest.any(Char::isWhitespace)) return null
        val scheme = rest.indexOf("://").let { if (it < 0) "http" else rest.substring(0, it).lowercase() }
        if (scheme != "http" && scheme != "https") return null
        if ("://" in rest) rest = rest.substring(rest.indexOf("://") + 3)
        val q = rest.indexOf('?')
        val pathAndHost = if (q < 0) rest else rest.substring(0, q)
        val query = if (q < 0) "" else rest.substring(q + 1)
        val slash = pathAndHost.indexOf('/')
        val authority = if (slash < 0) pathAndHost else pathAndHost.substring(0, slash)
        val path = if (slash < 0) "" else pathAndHost.substring(slash)
        val match = hostPort.matchEntire(authority) ?: return null
        val host = match.groupValues[1]
        if (host.startsWith('.') || host.endsWith('.') || ".." in host) return null
        val port = match.groupValues[3].takeIf { it.isNotEmpty() }
        if (port != null && port.toInt() !in 1..65535) return null
        return Parts(scheme, authority, path, query)
    }

    /** Percent-decodes [s] as UTF-8; '+' stays '+' and invalid escapes are kept raw. */
    internal fun decode(s: String): String {
        if ('%' !in s) return s
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val escape = s[i] == '%' && i + 2 < s.length && s[i + 1].isHex() && s[i + 2].isHex()
            if (escape) {
                out.write(s.substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                out.write(s[i].toString().toByteArray())
                i++
            }
        }
        return out.toString("UTF-8")
    }

    private fun Char.isHex() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
}

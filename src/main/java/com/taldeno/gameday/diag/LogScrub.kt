package com.taldeno.gameday.diag

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Strips secrets and personal identifiers from log lines. Pure string
 * work — safe to call from anywhere.
 *
 * Two layers:
 *  1. fixed patterns for URLs, Xtream paths, `user=`/`pass=` pairs,
 *     host:port and IPv4s — these scrub every value shaped that way;
 *  2. the exact configured values — passwords, users and hosts.
 */
object LogScrub {
    /** The configured values used when no [Secrets] are passed in. */
    @Volatile
    var secrets: Secrets = Secrets.NONE

    // URLs of common web and streaming schemes.
    private val url = Regex("(?i)(?:https?|rtmp[a-z]*|rtsp[a-z]*|rtp|udp|srt|mms[a-z]*|ftp|wss?)://[^\\s\"'<>`]+")

    // Xtream stream paths — the two path segments AFTER the kind are
    // the username and password.
    private val xtreamPath = Regex(
        "(?i)/(live|movie|series|timeshift)/[^/\\s\"'<>?#]+/[^/\\s\"'<>?#]+(?=[/\\s\"'<>?#]|$)",
    )

    // username / password / user / pass / token, in =, :, form or JSON-ish shape.
    private val keyValue = Regex(
        "(?i)\\b(username|password|passwd|pwd|user|pass|token)([\"']?\\s*[=:]\\s*)[\"']?[^\\s&\"',;)}\\]>]+",
    )

    // Bare host:port.
    private val hostPort = Regex("(?i)\\b(?:[a-z0-9-]+\\.)+[a-z]{2,}:\\d{2,5}\\b")

    private val ipv4 = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")

    fun scrub(text: String, s: Secrets = secrets): String {
        // URLs go first so their hosts, paths and query pairs collapse into one token before the
        // narrower patterns run.
        var out = url.replace(text, "<url>")
        // Group 1 keeps the kind, so "/live/bob/pw1/5.ts" becomes "/live/<user>/<pass>/5.ts".
        out = xtreamPath.replace(out) { "/${it.groupValues[1]}/<user>/<pass>" }
        // Groups 1 and 2 keep the key and separator, so "pass=abc" becomes "pass=<hidden>".
        out = keyValue.replace(out) { "${it.groupValues[1]}${it.groupValues[2]}<hidden>" }
        out = hostPort.replace(out, "<host>")
        out = ipv4.replace(out, "<ip>")
        // Configured values last: a host written inside a URL is already done.
        listOf(
            s.passes to "<pass>",
            s.users to "<user>",
            s.hosts to "<host>",
        ).forEach { (secrets, replacement) ->
            secrets.forEach { secret -> out = replaceValue(out, secret, replacement) }
        }
        return out
    }

    fun scrub(lines: List<String>, s: Secrets = secrets): List<String> = lines.map { scrub(it, s) }

    /**
     * Case-insensitive literal match; values shorter than four characters
     * are only replaced where they do not sit inside a word.
     */
    private fun replaceValue(text: String, value: String, replacement: String): String {
        val escaped = Regex.escape(value)
        // Short values would match inside ordinary words, so they must stand alone between
        // non-letter, non-digit characters.
        val pattern = if (value.length >= 4) {
            Regex(escaped, RegexOption.IGNORE_CASE)
        } else {
            Regex("(?<![\\p{L}\\p{N}])$escaped(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
        }
        // Escaping the replacement keeps any "$" or backslash in it literal.
        return pattern.replace(text, Regex.escapeReplacement(replacement))
    }
}

package com.taldeno.gameday.ui

import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.LinkKind
import com.taldeno.gameday.data.Login
import com.taldeno.gameday.data.PlaylistLogin
import com.taldeno.gameday.data.PlaylistSource
import com.taldeno.gameday.data.ProviderLink
import com.taldeno.gameday.data.SignInResult

/**
 * Decides what another device's typed sign-in means. Mirrors the paths in [SignInScreen].
 */
object SignInForm {

    sealed interface Result {
        /** A login ready to verify. */
        data class Ready(val login: Login) : Result

        /** An error to show to the user. */
        data class Problem(val message: String) : Result
    }

    /**
     * The provider's details typed field by field, with the server normalised by
     * [ProviderLink.server] and the whitespace around the username trimmed.
     */
    fun fromFields(server: String, user: String, pass: String): Result {
        // A null from the normaliser means no usable server, so the fields below are never checked
        // until one is typed.
        val normalised = ProviderLink.server(server)
            ?: return Result.Problem("Enter the server address, e.g. http://example.com:8080")
        // A blank username is refused but the password only when empty: a password of spaces is
        // kept as typed, never trimmed.
        if (user.isBlank() || pass.isEmpty()) {
            return Result.Problem("Enter your username and password.")
        }
        // Only the username is trimmed here; the server comes from the normaliser and the password
        // stays exactly as entered.
        return Result.Ready(
            Login.Xtream(Creds(normalised, user.trim(), pass)),
        )
    }

    /**
     * Turns what the sender typed into a [Result]. A playlist link becomes
     * [Login.Playlist]; an Xtream `get.php` link becomes [Login.Xtream]; a blank
     * link and anything else are explained as a [Result.Problem].
     */
    fun fromLink(link: String, epg: String = ""): Result {
        // Checked before classifying so an empty field gets the paste hint rather than the
        // not-a-link one.
        if (link.isBlank()) {
            return Result.Problem("Type or paste the playlist link from your provider.")
        }
        return when (val kind = ProviderLink.classify(link)) {
            is LinkKind.Playlist -> {
                // The guide field may hold several links; only the ones the splitter keeps are
                // rejoined with commas, so an empty field yields an empty guide string.
                val xmltv = PlaylistSource.splitUrls(epg)
                // A non-blank guide field that leaves no link after splitting is refused rather
                // than silently dropped.
                if (epg.isNotBlank() && xmltv.isEmpty()) {
                    Result.Problem("The TV guide link should start with http:// or https://, or leave it empty.")
                } else {
                    Result.Ready(Login.Playlist(PlaylistLogin(kind.url, xmltv.joinToString(","))))
                }
            }
            is LinkKind.Xtream -> Result.Ready(Login.Xtream(kind.creds))
            // Covers a get.php link whose login is missing, so it gets its own hint instead of the
            // generic invalid-link one.
            LinkKind.XtreamNoLogin ->
                Result.Problem("That link doesn't include a username and password. It usually looks like http://example.com:8080/get.php?username=\u2026&password=\u2026")
            LinkKind.Stalker ->
                Result.Problem("MAG/Stalker portals aren't supported. Ask your provider for an M3U link or an Xtream login.")
            LinkKind.Invalid ->
                Result.Problem("That isn't a link. It starts with http:// or https://, e.g. http://example.com/playlist.m3u")
        }
    }

    /** What counts as signed in: [SignInResult.Ok] or [SignInResult.PlaylistFound]. */
    fun signsIn(r: SignInResult): Boolean =
        r is SignInResult.Ok || r is SignInResult.PlaylistFound
}

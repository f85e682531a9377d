package com.taldeno.gameday.data

import java.time.LocalDate

/**
 * What the provider told us about a sign-in attempt.
 */
sealed interface SignInResult {
    /** @param zone the zone the provider reported, when it has one. */
    data class Ok(val expires: LocalDate?, val connections: Int?, val zone: String? = null) : SignInResult

    /** The provider rejected the credentials. */
    data object WrongLogin : SignInResult

    /** The server never answered. */
    data object Unreachable : SignInResult

    /** Reached the server, but it did not answer as a provider. */
    data object NotProvider : SignInResult

    /** The address did not turn out to be a playlist. */
    data object NotPlaylist : SignInResult

    /** The provider answered, but refused the playlist. */
    data object PlaylistRefused : SignInResult

    /** The address was recognised as a playlist; [guide] tells whether it comes with a guide. */
    data class PlaylistFound(
        val agent: String,
        val guide: Boolean,
    ) : SignInResult

    /** The provider answered with an error [code]. */
    data class ServerError(val code: Int) : SignInResult

    /** The credentials worked, but the subscription has lapsed. */
    data class Expired(val on: LocalDate?) : SignInResult

    /** The credentials worked, but the account is not active. */
    data class Inactive(val status: String) : SignInResult

    /** The provider is limiting sign-ins until [until]. */
    data class Limited(val until: Long) : SignInResult
}

package com.taldeno.gameday.data

/**
 * The sign-in details the user entered: Xtream credentials or a playlist.
 */
sealed interface Login {
    /**
     * Exactly one of the two forms is held, so a login is never both.
     */
    data class Xtream(val creds: Creds) : Login

    data class Playlist(val playlist: PlaylistLogin) : Login
}

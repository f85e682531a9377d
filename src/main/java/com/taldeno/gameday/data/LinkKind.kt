package com.taldeno.gameday.data

/** The shapes a pasted provider link can take. */
sealed interface LinkKind {
    /** An M3U/M3U8 URL to fetch and parse directly. */
    data class Playlist(val url: String) : LinkKind {
        // Prints only the host of the URL.
        override fun toString(): String = "Playlist(${ProviderLink.host(url)})"
    }

    /** Full credentials supplied inline. */
    data class Xtream(val creds: Creds) : LinkKind

    /** A Stalker portal. */
    data object Stalker : LinkKind

    /** An Xtream server with no login supplied. */
    data object XtreamNoLogin : LinkKind

    /**
     * Carries no data, so nothing of the rejected input is kept in it or printed by it.
     */
    data object Invalid : LinkKind
}

/*
 * Holds the sign-in details in plain fields until the process ends. savePlaylist also switches
 * kind to PLAYLIST, and clear drops both logins and the user agent and returns kind to XTREAM, but
 * leaves seeded unchanged.
 */
package com.taldeno.gameday.data

/**
 * An [AccountStore] that keeps everything in memory only: nothing outlives the process.
 */
class MemoryAccountStore : AccountStore {
    private var creds: Creds? = null
    private var playlist: PlaylistLogin? = null

    override var seeded: Boolean = false
    override var kind: SourceKind = SourceKind.XTREAM
    override var userAgent: String? = null

    override fun load(): Creds? = creds

    override fun save(creds: Creds) {
        this.creds = creds
    }

    /**
     * If kind is set back to XTREAM, a saved playlist stays held but this returns null until kind
     * is PLAYLIST again.
     */
    override fun loadPlaylist(): PlaylistLogin? = playlist?.takeIf { kind == SourceKind.PLAYLIST }

    override fun savePlaylist(p: PlaylistLogin) {
        playlist = p
        kind = SourceKind.PLAYLIST
    }

    override fun clear() {
        creds = null
        playlist = null
        kind = SourceKind.XTREAM
        userAgent = null
    }
}

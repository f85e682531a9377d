package com.taldeno.gameday.data

/** Persistence seam over the single account record. */
interface AccountStore {
    /**
     * Xtream records and playlists are stored separately, and either may be null.
     */
    fun load(): Creds?          // the saved Xtream record, else null
    fun save(creds: Creds)      // persist an Xtream record
    /** The saved M3U playlist record, else null. */
    fun loadPlaylist(): PlaylistLogin?
    fun savePlaylist(p: PlaylistLogin)
    /** The stored source kind. */
    var kind: SourceKind
    /** Whether persisted credentials/source were already reconciled with the defaults. */
    var seeded: Boolean
    /** Last manually selected app identity. */
    var userAgent: String?
    fun clear()
}

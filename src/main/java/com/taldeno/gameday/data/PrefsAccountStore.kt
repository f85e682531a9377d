/*
 * Stores account credentials, a playlist login, the source kind, an optional user agent and a
 * seeded flag in SharedPreferences. Every write uses commit(), so it blocks until the data is
 * stored. Reads run inside runCatching, so a storage error gives null or a default instead of
 * throwing. savePlaylist() also sets the kind to PLAYLIST, and loadPlaylist() returns nothing
 * unless that kind is stored. clear() removes every key except the seeded flag.
 */
package com.taldeno.gameday.data

import android.content.SharedPreferences

/** [AccountStore] backed by [SharedPreferences]; writes commit synchronously. */
class PrefsAccountStore(private val prefs: SharedPreferences) : AccountStore {

    /**
     * Missing keys become empty strings. The result is null when a read throws or when the
     * assembled Creds has isSet false.
     */
    override fun load(): Creds? = runCatching {
        Creds(
            server = prefs.getString(SERVER, null).orEmpty(),
            user = prefs.getString(USER, null).orEmpty(),
            pass = prefs.getString(PASS, null).orEmpty(),
            m3u = prefs.getString(M3U, null).orEmpty(),
        )
    }.getOrNull()?.takeIf { it.isSet }

    override fun save(creds: Creds) {
        prefs.edit()
            .putString(SERVER, creds.server)
            .putString(USER, creds.user)
            .putString(PASS, creds.pass)
            .putString(M3U, creds.m3u)
            .commit()
    }

    override fun clear() {
        prefs.edit().remove(SERVER).remove(USER).remove(PASS).remove(M3U)
            .remove(KIND).remove(USER_AGENT).remove(PLAYLIST).remove(EPG).commit()
    }

    override fun loadPlaylist(): PlaylistLogin? = runCatching {
        // runCatching is inline, so this return leaves loadPlaylist itself with null.
        if (kind != SourceKind.PLAYLIST) return null
        val url = prefs.getString(PLAYLIST, null)?.takeIf { it.isNotBlank() } ?: return null
        PlaylistLogin(url = url, epg = prefs.getString(EPG, null).orEmpty())
    }.getOrNull()

    override fun savePlaylist(p: PlaylistLogin) {
        prefs.edit()
            .putString(PLAYLIST, p.url)
            .putString(EPG, p.epg)
            .putString(KIND, SourceKind.PLAYLIST.key)
            .commit()
    }

    override var kind: SourceKind
        get() = SourceKind.of(runCatching { prefs.getString(KIND, null) }.getOrNull())
        set(v) { prefs.edit().putString(KIND, v.key).commit() }

    override var userAgent: String?
        get() = runCatching { prefs.getString(USER_AGENT, null) }.getOrNull()?.takeIf { it.isNotBlank() }
        set(v) {
            // A null or blank value removes the key, so the getter then returns null rather than a
            // blank string.
            prefs.edit().apply { if (v.isNullOrBlank()) remove(USER_AGENT) else putString(USER_AGENT, v) }.commit()
        }

    // On a storage error default to "seeded".
    override var seeded: Boolean
        get() = runCatching { prefs.getBoolean(SEEDED, false) }.getOrDefault(true)
        set(v) { prefs.edit().putBoolean(SEEDED, v).commit() }

    /**
     * SEEDED is not removed by clear(), so the flag survives sign-out.
     */
    private companion object {
        const val SERVER = "server"; const val USER = "username"; const val PASS = "password"
        const val M3U = ""; const val KIND = "kind"; const val PLAYLIST = "playlist"
        const val EPG = ""; const val USER_AGENT = "user_agent"; const val SEEDED = "dev_login_seeded"
    }
}

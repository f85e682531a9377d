package com.taldeno.gameday.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.taldeno.gameday.diag.YagiLog
import java.io.File

/**
 * First-run provisioning and identity access. The store is seeded once from the given defaults only
 * when it has no persisted account or playlist.
 */
object Account {

    /**
     * Launch-time initialization. Returns the stored Xtream record and installs the persisted player
     * identity into the network layer.
     */
    fun start(store: AccountStore, devLogin: Creds, devPlaylist: PlaylistLogin? = null): Creds? {
        // This seeding runs once per store, so any later login or playlist change is never
        // overwritten by the defaults.
        if (!store.seeded) {
            // The defaults apply only when neither an Xtream record nor a playlist is stored. A
            // saved playlist alone also blocks seeding devLogin.
            val noStoredLogin = store.load() == null && store.loadPlaylist() == null
            if (noStoredLogin) {
                // A set devLogin takes precedence, and devPlaylist is used only when devLogin is
                // not set.
                if (devLogin.isSet) store.save(devLogin)
                else if (devPlaylist != null) store.savePlaylist(devPlaylist)
            }
            // This is marked even when nothing was saved, so seeding is never retried.
            store.seeded = true
        }
        // The identity is installed before returning, so requests made after start carry the
        // persisted agent.
        Http.agent = agentOf(store)
        return store.load()
    }

    fun agentOf(store: AccountStore): String = store.userAgent ?: PlayerIdentity.DEFAULT.agent

    fun cycleIdentity(store: AccountStore): PlayerIdentity {
        // The next identity is derived from the current agent, or from DEFAULT when none is
        // stored.
        val next = PlayerIdentity.after(agentOf(store))
        // The agent is persisted first so that the choice survives a restart, then applied live.
        store.userAgent = next.agent
        Http.agent = next.agent
        return next
    }

    fun playlist(store: AccountStore): PlaylistLogin? = store.loadPlaylist()

    /** Human label of where the account is pointed — never any password. */
    fun label(c: Creds): String = "${ProviderLink.host(c.server)} · ${c.user}"
    fun label(p: PlaylistLogin): String = "${ProviderLink.host(p.url)} · playlist"

    private fun storeEncrypted(context: Context): SharedPreferences {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
            FILE, masterKey, context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun store(context: Context): AccountStore {
        // There is one retry after deleting the file, which discards any stored account.
        val opened = runCatching { storeEncrypted(context) }.recoverCatching {
            // The encrypted prefs could not be opened: drop the file and create a fresh store.
            context.deleteSharedPreferences(FILE)
            storeEncrypted(context)
        }
        val prefs = opened.getOrElse { t ->
            // Fall back to app-private plain preferences.
            YagiLog.w("YagiPerf", "encrypted account store unavailable (${t.javaClass.simpleName}); using private preferences")
            // A distinct file name keeps the plain store apart from the encrypted one.
            context.getSharedPreferences("${FILE}_plain", Context.MODE_PRIVATE)
        }
        return PrefsAccountStore(prefs)
    }

    /** Drop provider-scoped on-disk state: deletes the contents of each given directory. */
    fun clearProviderCaches(vararg dirs: File) {
        // Only the contents are removed and each directory itself is kept. A missing or unreadable
        // directory yields null and is skipped.
        for (d in dirs) d.listFiles()?.forEach { it.deleteRecursively() }
    }

    private const val FILE = "yagi_account"
}

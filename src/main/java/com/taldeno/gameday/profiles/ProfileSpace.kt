package com.taldeno.gameday.profiles

import android.content.SharedPreferences
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Every profile's copy of every store, and the one rule that tells
 * them apart: profile 1's files are the original ones.
 */
class ProfileSpace(
    private val open: (String) -> SharedPreferences,
    private val deletePrefs: (String) -> Unit,
    private val filesDir: File,
) {
    /**
     * Opened files are cached so repeated views of one name share a single instance; forget drops
     * the entry before deleting so a wiped file is not reused.
     */
    private val opened = ConcurrentHashMap<String, SharedPreferences>()

    private fun prefsFile(name: String): SharedPreferences =
        opened.getOrPut(name) { open(name) }

    private val forget: (String) -> Unit = { name ->
        opened.remove(name)
        deletePrefs(name)
    }

    /**
     * Cached views read activeId on every access, so after choose() they follow the new profile
     * without being rebuilt.
     */
    private val views = ConcurrentHashMap<String, SharedPreferences>()

    private val store = ProfileStore(open(ProfileStore.FILE))

    @Volatile
    var list: ProfileList = store.list()
        private set

    @Volatile
    var activeId: Int = store.activeId(list)
        private set

    /**
     * Runs after list and activeId are set, since the wipe filter reads both; earlier it would see
     * default values.
     */
    init {
        finishWipes()
    }

    val active: UserProfile
        get() = list.get(activeId) ?: list.profiles.first()

    /** The base store, seen through the active profile. Cached per base. */
    fun prefs(base: String): SharedPreferences =
        views.getOrPut(base) { view(base) { activeId } }

    /**
     * The base store as seen by [id]. The view stays on [id] when
     * the active profile changes.
     */
    fun prefsFor(base: String, id: Int): SharedPreferences =
        view(base) { id }

    private fun view(base: String, id: () -> Int): SharedPreferences {
        val original = prefsFile(base)
        return ScopedPrefs(
            original,
            {
                val tag = id()
                // Profile 1 reads and writes the base file itself, so data written before profiles
                // existed stays profile 1's.
                if (tag == 1) original
                else prefsFile(ProfileFiles.prefsName(base, tag))
            },
            { ProfileKeys.mine(base, it) },
        )
    }

    /**
     * The file a plain-file store writes for the current profile. Its
     * id rides the file name.
     */
    fun file(dir: File, name: String): File =
        File(dir, ProfileFiles.fileName(name, activeId))

    /** Switch to [id], if it exists. */
    fun choose(id: Int) {
        if (list.get(id) == null) return
        // Set in memory first so views switch at once; the store write lets the next process start
        // on the same profile.
        activeId = id
        store.setActive(id)
    }

    /**
     * Record a pick for a restart to read, without changing the
     * active profile now.
     */
    fun chooseForRestart(id: Int) {
        // at > 0 rejects a pick never recorded; the 0.. lower bound rejects a clock that has gone
        // backwards since the pick.
        if (list.get(id) != null) store.setActive(id)
    }

    fun add(name: String, avatar: Int): UserProfile? =
        list.add(name, avatar)?.also { (next, _) -> save(next) }?.second

    fun edit(id: Int, name: String, avatar: Int) {
        val next = list.edit(id, name, avatar)
        if (next != list) save(next)
    }

    /**
     * Remove [id] and queue its data for wiping. Returns true when the
     * caller must restart, because the deleted profile was the active
     * one and [inUse].
     */
    fun delete(id: Int, inUse: Boolean = true): Boolean {
        val next = list.delete(id) ?: return false
        // The wipe is queued before the list is saved, so a death between the two leaves an id
        // queued for a profile still listed, which finishWipes skips, rather than orphaned files.
        store.setPendingWipes(store.pendingWipes() + id)
        save(next)
        if (id == activeId) {
            // Assumes delete never leaves the list empty: first() would throw.
            val mine = next.profiles.first().id
            store.setActive(mine)
            // The running process keeps the deleted profile active until restart; finishWipes
            // skips it because it is still activeId.
            if (inUse) return true
            activeId = mine
        }
        finishWipes()
        return false
    }

    private fun save(next: ProfileList) {
        list = next
        store.save(next)
    }

    /** Erase a removed profile's data, once. Safe to call anytime. */
    private fun finishWipes() {
        val pending = store.pendingWipes()
        if (pending.isEmpty()) return
        // Ids still listed or still active stay queued and are retried on a later call.
        val wiped = pending.filter { next ->
            list.profiles.none { it.id == next } && next != activeId
        }
        for (gone in wiped) {
            ProfileFiles.wipe(gone, ::prefsFile, forget, filesDir)
        }
        // Kept until the wipe has finished: a process death in the
        // middle of this loop must not strand files with no record
        // that they are unwanted.
        store.setPendingWipes(pending - wiped.toSet())
    }
}

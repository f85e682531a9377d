package com.taldeno.gameday.profiles

import android.content.SharedPreferences
import java.io.File

/**
 * Where each profile's data actually lives on disk, in one pure place: the
 * mapping from "base name + profile id" to a real file name is written here,
 * exactly once. Kept free of `Context`; the two callbacks of [wipe] are the
 * entire boundary with it.
 *
 * The rule:
 *   profile 1 → the base name, unchanged (the original archive)
 *   other prefs → "<base>_p<id>"
 *   other files → "<name>.p<id><extension>"
 */
object ProfileFiles {

    /** The original profile's id. Its scope always resolves to the unsuffixed
     *  name. */
    const val ORIGINAL = 1

    /**
     * Profile 1 keeps the base name, so the original archive's prefs need no migration; every
     * other id gets a "_p<id>" suffix.
     */
    fun prefsName(base: String, id: Int): String =
        if (id == ORIGINAL) base else "${base}_p$id"

    /**
     * The suffix goes before the extension, e.g. "home.json" for profile 3 becomes "home.p3.json".
     */
    fun fileName(base: String, id: Int): String {
        if (id == ORIGINAL) return base
        val dot = base.lastIndexOf('.')
        // A dot at index 0 means a name like ".cache" has no extension, so it becomes ".cache.p3".
        return if (dot <= 0) {
            // No extension (or a leading dot, i.e. the whole name is one) —
            // just append the suffix.
            "$base.p$id"
        } else {
            "${base.substring(0, dot)}.p$id${base.substring(dot)}"
        }
    }

    /**
     * Remove every file a profile owns. [open] hands back a SharedPreferences
     * for a given on-disk name; [deletePrefs] drops its backing xml. Taking
     * these as plain functions (rather than a Context) lets the wipe be tested
     * with in-memory stand-ins.
     *
     * Profile 1 is the awkward one: its prefs ARE the base files, so it only
     * deletes the keys [ProfileKeys.mine] says it owns — never the file.
     */
    fun wipe(
        id: Int,
        open: (name: String) -> SharedPreferences,
        deletePrefs: (name: String) -> Unit,
        filesDir: File?,
    ) {
        ProfileKeys.SPLIT.forEach { base ->
            if (id == ORIGINAL) {
                // Profile 1 shares the base file with device-wide keys, so only the keys it owns
                // are removed and the file stays.
                val prefs = open(base)
                val victims = prefs.all.keys.filter { ProfileKeys.mine(base, it) }
                // The commit is skipped when nothing matched, which leaves an untouched file
                // unwritten.
                if (victims.isNotEmpty()) {
                    val e = prefs.edit()
                    victims.forEach { e.remove(it) }
                    e.commit()
                }
            } else {
                val name = prefsName(base, id)
                // The file is cleared before its xml is dropped, so a prefs instance that is
                // already open cannot write the old values back.
                open(name).edit().clear().commit()
                deletePrefs(name)
            }
        }
        // Files a profile owns that are NOT prefs.
        filesDir?.let { dir ->
            ProfileKeys.PER_PROFILE_FILES.forEach { File(dir, fileName(it, id)).delete() }
        }
    }
}

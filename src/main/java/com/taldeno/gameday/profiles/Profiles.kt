package com.taldeno.gameday.profiles

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * The app-level handle on profiles: the one process-scoped
 * [ProfileSpace], and the named-profile list observed as state.
 */
object Profiles {

    @Volatile
    private var space: ProfileSpace? = null

    /**
     * Defaults shown until space() first runs and publish replaces them.
     */
    private val _list = mutableStateOf(ProfileList.ORIGINAL)
    private val _activeId = mutableStateOf(1)

    /** Every profile, observable. */
    val list: State<ProfileList> = _list

    /** Whose data this process reads. */
    val activeId: State<Int> = _activeId

    /** The process's one space. Also runs any pending wipes. */
    fun space(context: Context): ProfileSpace =
        space ?: synchronized(this) {
            // Double-checked: the second read inside the lock stops two threads each building a
            // space and running wipes twice.
            space ?: context.applicationContext.let { app ->
                ProfileSpace(
                    open = { app.getSharedPreferences(it, Context.MODE_PRIVATE) },
                    deletePrefs = { app.deleteSharedPreferences(it) },
                    filesDir = app.filesDir,
                ).also {
                    // Assigned before publish so the state never reports a space that was not
                    // kept.
                    space = it
                    publish(it)
                }
            }
        }

    /** The base store, as the active profile sees it. */
    fun main(context: Context): SharedPreferences =
        space(context).prefs("gameday")

    /**
     * Seen through the active profile, like main.
     */
    fun ui(context: Context): SharedPreferences =
        space(context).prefs("yagi_ui")

    /** What [main] would return for [id]. */
    fun mainFor(context: Context, id: Int): SharedPreferences =
        space(context).prefsFor("gameday", id)

    /** Switch current profile. */
    fun choose(context: Context, id: Int) {
        val s = space(context)
        s.choose(id)
        // Publishes after the switch so observers read the new list and activeId together.
        publish(s)
    }

    /** Record a pick for an imminent restart to read. */
    fun chooseForRestart(context: Context, id: Int) {
        space(context).chooseForRestart(id)
    }

    fun add(context: Context, name: String, avatar: Int): UserProfile? {
        val s = space(context)
        return s.add(name, avatar).also { publish(s) }
    }

    fun edit(context: Context, id: Int, name: String, avatar: Int) {
        val s = space(context)
        s.edit(id, name, avatar)
        publish(s)
    }

    fun delete(context: Context, id: Int, inUse: Boolean): Boolean {
        val s = space(context)
        // publish runs even when delete returns false, which is harmless: it only copies the
        // current list and id.
        return s.delete(id, inUse).also { publish(s) }
    }

    private fun publish(s: ProfileSpace) {
        _list.value = s.list
        _activeId.value = s.activeId
    }
}

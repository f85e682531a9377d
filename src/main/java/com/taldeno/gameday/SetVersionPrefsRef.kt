/*
 * Wraps a VodModel as a function that passes VersionPrefs to setVersionPrefs and is typed to
 * return Any?.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VersionPrefs

private class SetVersionPrefsRef(private val receiver: VodModel) : (VersionPrefs) -> Any? {
    override fun invoke(prefs: VersionPrefs) = receiver.setVersionPrefs(prefs)
}

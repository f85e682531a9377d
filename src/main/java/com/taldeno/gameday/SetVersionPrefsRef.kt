package com.taldeno.gameday

import com.taldeno.gameday.data.VersionPrefs
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is a VodModel, not AppViewModel; the signature uses the full VersionPrefs class
 * name, so moving that class breaks it.
 */
private class SetVersionPrefsRef(rcv: Any) : FunctionReferenceImpl(1, rcv, VodModel::class.java, "setVersionPrefs", "setVersionPrefs(Lcom/taldeno/gameday/data/VersionPrefs;)V", 0), (VersionPrefs) -> Unit {
    override fun invoke(prefs: VersionPrefs) = (receiver as VodModel).setVersionPrefs(prefs)
}

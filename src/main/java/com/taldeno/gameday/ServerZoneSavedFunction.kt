package com.taldeno.gameday

import com.taldeno.gameday.data.ServerZoneStore
import java.time.ZoneId

/** Adapts [ServerZoneStore.saved] into a `Function0<ZoneId?>`. */
internal class ServerZoneSavedFunction(private val store: ServerZoneStore) :
    Function0<ZoneId?> by { store.saved() }

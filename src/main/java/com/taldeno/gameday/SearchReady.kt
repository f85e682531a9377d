package com.taldeno.gameday

import com.taldeno.gameday.data.VodKind

/** Whether the search can run yet: categories loaded, or an error other than [before] (surface it). */
internal suspend fun searchReady(state: VodState, kind: VodKind, before: String?) =
    state.categories[kind] != null || (state.error != null && state.error !== before)

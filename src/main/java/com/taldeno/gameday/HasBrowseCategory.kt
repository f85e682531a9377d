/*
 * True once categories for the given kind are loaded.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VodKind

internal suspend fun hasBrowseCategory(state: VodState, kind: VodKind) =
    state.categories[kind] != null

/*
 * True when a catalog exists for the item's kind.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind

internal suspend fun probeKindPresent(catalogs: Map<VodKind, VodCatalog>, item: VodItem) =
    catalogs[item.kind] != null

/*
 * Delegates to the model's naming function, passing the categories, all live channels and both
 * Long values through unchanged.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.naming.NamingProfile

internal fun resolveNamingProfile(
    model: AppViewModel,
    categories: Map<String, String>,
    everything: List<LiveChannel>,
    at: Long,
    ready: Long,
): NamingProfile = model.naming(categories, everything, at, ready)

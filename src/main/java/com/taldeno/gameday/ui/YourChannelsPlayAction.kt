/*
 * Returns a click handler that, when invoked, plays the given channels starting at index i.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.data.LiveChannel

internal fun yourChannelsPlayAction(
    actions: HomeActions,
    channels: List<LiveChannel>,
    i: Int,
): () -> Unit = { actions.playChannel(channels, i) }

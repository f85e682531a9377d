/*
 * Gives a function that returns the model's channelsIn result for a key.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.LiveChannel

@Suppress("FunctionName")
internal fun RailChannelsRef(model: LiveTvModel): (String) -> List<LiveChannel> = { key: String -> model.channelsIn(key) }

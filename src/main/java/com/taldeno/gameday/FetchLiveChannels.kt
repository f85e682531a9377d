/*
 * Suspends while the model's xtream client fetches the live channel list.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.LiveList

internal suspend fun fetchLiveChannels(model: AppViewModel): LiveList = model.xtream.liveChannels()

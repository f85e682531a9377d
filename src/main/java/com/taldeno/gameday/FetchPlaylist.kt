package com.taldeno.gameday

import com.taldeno.gameday.data.LiveList
import com.taldeno.gameday.data.PlaylistSource

/**
 * The loading strategy belongs to the source; this only forwards the call. Null when unchanged.
 */
internal suspend fun fetchPlaylist(playlist: PlaylistSource): LiveList? = playlist.downloadIfChanged()

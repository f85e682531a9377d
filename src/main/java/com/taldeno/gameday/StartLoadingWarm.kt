package com.taldeno.gameday

import com.taldeno.gameday.data.PlaylistSource

/** Warms up the playlist source; failures are swallowed. */
internal fun warmPlaylist(source: PlaylistSource) {
    // Warming is optional; a failure here must not block loading.
    runCatching { source.warm() }
}

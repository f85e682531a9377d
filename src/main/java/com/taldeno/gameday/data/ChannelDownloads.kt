package com.taldeno.gameday.data

import kotlinx.coroutines.sync.Mutex

/** Shared lock for channel downloads. */
object ChannelDownloads {
    /**
     * One lock for every channel download, so only one holder at a time across all callers.
     */
    val lock = Mutex()
}

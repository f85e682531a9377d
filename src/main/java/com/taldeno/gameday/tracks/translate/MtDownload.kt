/*
 * Models a download's state as idle, running with done/total progress, or failed with a reason.
 */
package com.taldeno.gameday.tracks.translate

sealed interface MtDownload {
    data object Idle : MtDownload
    data class Running(val done: Long, val total: Long) : MtDownload
    data class Failed(val reason: String) : MtDownload
}

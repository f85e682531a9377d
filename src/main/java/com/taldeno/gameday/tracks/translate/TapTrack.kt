/*
 * Pairs a subtitle track's id with its language, and either may be null.
 */
package com.taldeno.gameday.tracks.translate

data class TapTrack(val id: String?, val lang: String?)

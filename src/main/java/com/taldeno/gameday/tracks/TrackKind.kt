/*
 * Two track kinds; TrackKey.of appends "+sdh" only for TEXT tracks.
 */
package com.taldeno.gameday.tracks

enum class TrackKind { TEXT, AUDIO }

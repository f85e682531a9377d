package com.taldeno.gameday.tracks.own

/** Format of one of the user's own subtitle files. */
enum class SubFormat(val ext: String) {
    SRT(""),
    VTT(""),
    ASS(""),
    MICRODVD("sub"),
    SUBVIEWER("sub"),
}

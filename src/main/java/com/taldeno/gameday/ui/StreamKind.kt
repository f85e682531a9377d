package com.taldeno.gameday.ui

/** What a source is, as far as the stall detector is concerned. */
enum class StreamKind { LIVE, CATCH_UP, VOD }

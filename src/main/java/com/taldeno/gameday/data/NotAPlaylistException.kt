package com.taldeno.gameday.data

import java.io.IOException

/** The playlist link answered, but there are no channels in it. */
class NotAPlaylistException : IOException("the playlist link gave no channels")

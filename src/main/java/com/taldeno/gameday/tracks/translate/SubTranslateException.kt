package com.taldeno.gameday.tracks.translate

import java.io.IOException

/** The translator failed: it didn't start, stopped, timed out or answered with an error. */
class SubTranslateException(override val message: String, cause: Throwable? = null) : IOException(message, cause)

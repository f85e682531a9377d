package com.taldeno.gameday

/** Passes the download flag through unchanged. */
internal suspend fun downloadFlag(fresh: Boolean) = fresh

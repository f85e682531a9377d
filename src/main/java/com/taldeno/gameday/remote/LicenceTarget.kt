package com.taldeno.gameday.remote

/** The screen that receives a licence key typed on the phone. */
interface LicenceTarget {
    /**
     * Called before activate when a licence arrives, so activate sees the key just filled.
     */
    fun fillKey(key: String)
    fun activate()
}

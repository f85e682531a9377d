package com.taldeno.gameday.profiles

/**
 * The eight preset avatars — a simple icon + colour, no photos. A profile
 * stores an index into this list, not a pixel blob, so nothing heavy lands on
 * disk.
 */
object ProfileAvatars {

    /** How many avatars exist. A stored index must be below this. */
    const val COUNT = 8

    /** Clamp a stored index into range — an out-of-range value shows the first
     *  avatar rather than nothing. */
    fun clamp(index: Int): Int = if (index in 0 until COUNT) index else 0
}

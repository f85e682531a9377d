package com.taldeno.gameday

// The default server zone: none is known.
internal object NoServerZone : () -> Nothing? {
    /**
     * Returns null, meaning no server zone is known.
     */
    override fun invoke(): Nothing? = null
}

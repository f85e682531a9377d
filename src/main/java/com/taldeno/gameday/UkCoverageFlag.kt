package com.taldeno.gameday

/**
 * Returns its input, so callers always get the value they pass.
 */
internal class UkCoverageFlag {
    // Passes the flag through unchanged.
    suspend operator fun invoke(value: Boolean) = value
}

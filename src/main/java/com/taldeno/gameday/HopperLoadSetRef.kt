/*
 * Wraps an AppViewModel as a function that passes a string to hopperLoadSet and returns its
 * nullable Int.
 */
package com.taldeno.gameday


private class HopperLoadSetRef(private val receiver: AppViewModel) : (String) -> Int? {
    override fun invoke(urls: String) = receiver.hopperLoadSet(urls)
}

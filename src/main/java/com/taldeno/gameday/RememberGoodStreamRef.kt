/*
 * Wraps an AppViewModel as a three-argument function that forwards an id, a value and a flag to
 * rememberGoodStream.
 */
package com.taldeno.gameday


private class RememberGoodStreamRef(private val receiver: AppViewModel) : (String, Long, Boolean) -> Unit {
    override fun invoke(id: String, value: Long, flag: Boolean) = receiver.rememberGoodStream(id, value, flag)
}

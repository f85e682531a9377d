/*
 * Wraps an AppViewModel as a function that passes an id to goodStream and returns its pair.
 */
package com.taldeno.gameday


private class GoodStreamRef(private val receiver: AppViewModel) : (String) -> Pair<Long, Boolean> {
    override fun invoke(id: String) = receiver.goodStream(id)
}

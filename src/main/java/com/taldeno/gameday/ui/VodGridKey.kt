/*
 * Turns a key function over items into the index-based key callback a lazy grid takes, by looking
 * the index up in items.
 */
package com.taldeno.gameday.ui

/**
 * Maps a grid index to the key of the item at that index.
 */
class VodGridKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}

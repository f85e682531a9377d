/*
 * Maps a list position to the content type that contentType gives for the item there.
 */
package com.taldeno.gameday.ui

import kotlin.jvm.internal.Lambda

internal class LeaguesItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

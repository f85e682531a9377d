/*
 * Span function that returns null for every item it is given.
 */
package com.taldeno.gameday.ui

import kotlin.jvm.internal.Lambda

internal object LeaguesItemsSpan : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

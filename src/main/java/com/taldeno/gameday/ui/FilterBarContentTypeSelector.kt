/*
 * Maps a lazy-list index to a content type by applying the given function to the chip at
 * items[index].
 */
package com.taldeno.gameday.ui

internal class FilterBarContentTypeSelector(
    private val contentType: kotlin.jvm.functions.Function1<com.taldeno.gameday.ui.HomeChips.Chip, @kotlin.UnsafeVariance kotlin.Any?>,
    private val items: kotlin.collections.List<com.taldeno.gameday.ui.HomeChips.Chip>
) : Function1<kotlin.Int, kotlin.Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}

package com.taldeno.gameday.ui

/**
 * Maps a list index to the key of the chip at that index.
 */
internal class FilterBarKeySelector(
    private val key: kotlin.jvm.functions.Function1<com.taldeno.gameday.ui.HomeChips.Chip, @kotlin.UnsafeVariance kotlin.Any?>,
    private val items: kotlin.collections.List<com.taldeno.gameday.ui.HomeChips.Chip>
) : Function1<kotlin.Int, kotlin.Any?> {
  /**
   * The index must lie within items; the key is whatever key returns for that chip.
   */
  public override operator fun invoke(index: Int): Any? = key(items[index])
}

/*
 * A chip-to-key function that returns null for every chip.
 */
package com.taldeno.gameday.ui

internal object FilterBarNoKey : Function1<com.taldeno.gameday.ui.HomeChips.Chip, Nothing?> {
  public override operator fun invoke(chip: HomeChips.Chip): Nothing? = null
}

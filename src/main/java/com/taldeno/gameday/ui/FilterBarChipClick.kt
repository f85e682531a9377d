/*
 * Click handler that selects its chip's filter. filterBarChip keeps one instance per onSelect and
 * chip.
 */
package com.taldeno.gameday.ui

internal class FilterBarChipClick(
    private val onSelect: (HomeFilter?) -> Unit,
    private val chip: HomeChips.Chip,
) : () -> Unit {

    override fun invoke() {
        // Passes the chip's own filter, which may be null, so the chip then acts like "All".
        onSelect(chip.filter)
    }
}

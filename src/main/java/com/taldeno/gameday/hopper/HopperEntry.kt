package com.taldeno.gameday.hopper

/**
 * One cell of the lineup: what plays there ([slot]), whether the auto layer added it ([auto])
 * and whether its game has already ended.
 */
data class HopperEntry(
    val slot: Slot,
    /** True for entries added automatically, false for pinned ones. */
    val auto: Boolean,
    val ended: Boolean = false,
) {
    /**
     * Entries compare by slot key, so two entries with the same key are the same cell whatever
     * their auto flag.
     */
    val key: String get() = slot.key
}

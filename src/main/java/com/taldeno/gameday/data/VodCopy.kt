package com.taldeno.gameday.data

/** One VOD listing with its parsed language, quality, variant, display [name], normalized name and year. */
class VodCopy(
    val item: VodItem,
    val lang: Lang,
    val quality: Quality,
    val variant: String?,
    val special: Boolean,
    val name: String,
    val norm: String,
    val year: String?,
) {
    /** The slot this copy fills. */
    val slot: SlotKey get() = SlotKey(lang, quality, variant)

    /**
     * Shows the source item name with its slot label, as in "Title [label]", rather than the
     * parsed display name.
     */
    override fun toString(): String = "${item.name} [${slot.label}]"
}

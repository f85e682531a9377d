package com.taldeno.gameday.settings

/** Pure rules for what Settings OFFERS. */
object SettingsRules {

    /**
     * A cycle carrying more choices than this is drawn as a picker instead.
     */
    const val CYCLE_MAX = 4

    /** Cycle for a small set, picker for a large one. See [CYCLE_MAX]. */
    fun kindFor(values: Int): RowKind = if (values > CYCLE_MAX) RowKind.PICKER else RowKind.CYCLE

    /**
     * Keeps declaration order, which both drawing and dpad traversal rely on; an unknown category
     * yields an empty list.
     */
    fun rows(category: SettingsCategory): List<SettingsRow> =
        SettingsRow.entries.filter { it.category == category }

    /** The rows that make sense for the given [facts]; rows without a condition are always shown. */
    fun shown(facts: SettingsFacts): Set<SettingsRow> =
        SettingsRow.entries.filterTo(mutableSetOf()) { row ->
            when (row) {
                SettingsRow.COUNTRIES -> facts.countries
                SettingsRow.LOCAL_CHANNELS -> facts.locals
                SettingsRow.DISCONNECT -> facts.phonePaired
                // Both Pro rows share one condition, so they show and hide together.
                SettingsRow.GLANCE_PRO, SettingsRow.GET_PRO -> facts.proLaunched
                // A key is only offered once Pro is launched and the device isn't licensed yet.
                SettingsRow.LICENCE_KEY -> facts.proLaunched && !facts.licensed
                SettingsRow.LABS -> facts.labsOn
                // Any row missing from this when is always shown, so a new conditional row needs
                // its own branch.
                SettingsRow.OVERNIGHT -> facts.languageOnTv
                else -> true
            }
        }

    /**
     * What the dpad can land on RIGHT NOW. Advanced rows are only offered while their
     * fold is [open].
     */
    fun reachable(category: SettingsCategory, shown: Set<SettingsRow>, open: Boolean): List<SettingsRow> =
        rows(category).filter { it in shown && it.focusable && (open || !it.advanced) }

    /** One section over along the category strip, or null past either end — no wrapping. */
    fun step(from: SettingsCategory, step: Int): SettingsCategory? =
        SettingsCategory.entries.getOrNull(from.ordinal + step)
}

package com.taldeno.gameday.settings

/**
 * Settings navigation state: the category shown, the row to land on, the last row
 * focused in each category and which categories are unfolded.
 */
class SettingsNav(initial: SettingsCategory = SettingsCategory.GENERAL) {

    companion object {
        const val PREF = "settings_category"
    }

    var category: SettingsCategory = initial
        private set

    private var paneRow: SettingsRow? = null

    fun focused(row: SettingsRow) {
        // Remembered per category, so entry can return here later; a newer focus replaces it.
        lastInCategory[row.category] = row
    }

    fun open(target: SettingsTarget? = null) {
        // A null target keeps the current category and clears the landing row.
        target?.let { category = it.category }
        paneRow = target?.row
    }

    val landOn: SettingsRow? get() = paneRow

    /** Where Back goes: from a pane to the categories, from the categories out of Settings. */
    fun back(inPane: Boolean): SettingsBack =
        if (inPane) SettingsBack.TO_CATEGORIES else SettingsBack.LEAVE

    /** Moves to the row's category and lands on that row. */
    fun leaveFor(row: SettingsRow) {
        category = row.category
        // Set together with lastInCategory so the row is both landed on now and restored by entry
        // later.
        paneRow = row
        lastInCategory[row.category] = row
    }

    fun show(category: SettingsCategory) {
        this.category = category
    }

    private val lastInCategory = HashMap<SettingsCategory, SettingsRow>()

    // The last row focused in the category if it can still be reached, else the first reachable one.
    fun entry(category: SettingsCategory, shown: Set<SettingsRow>): SettingsRow? {
        val reachable = SettingsRules.reachable(category, shown, isOpen(category))
        // A remembered row that is now hidden or inside a folded section is skipped in favour of
        // the first reachable row; with none reachable, null.
        return lastInCategory[category]?.takeIf { it in reachable }
            ?: reachable.firstOrNull()
    }

    // Which collapsible categories are unfolded. Kept in memory only.
    private val open = HashSet<SettingsCategory>()

    fun isOpen(category: SettingsCategory): Boolean = category in open

    fun toggleFold(category: SettingsCategory) {
        // remove returns false when the category was folded, so one call flips the state either
        // way.
        if (!open.remove(category)) open.add(category)
    }
}

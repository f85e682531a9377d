package com.taldeno.gameday.profiles

/**
 * Navigation state for the profiles flow.
 *
 * [start] is the page the flow opened on, [page] the one currently shown, and [from] the page to
 * return to once the current page is left.
 *
 * [land] is the profile id handed back by a save, so the page returned to can start on that profile.
 */
data class ProfilesNav(
    val start: Page,
    val page: Page = start,
    val from: Page = start,
    val land: Int? = null,
) {
    sealed interface Page {
        data object Pick : Page
        data object Manage : Page
        data class Edit(val id: Int?) : Page
    }

    fun add(): ProfilesNav = copy(page = Page.Edit(null), from = page)
    fun edit(id: Int): ProfilesNav = copy(page = Page.Edit(id), from = page)
    /**
     * Setting from to Manage makes a later save or back from an edit opened here return to Manage.
     * Clearing land drops a stale profile id.
     */
    fun manage(): ProfilesNav = copy(page = Page.Manage, from = Page.Manage, land = null)
    /**
     * Returns to the page the edit was opened from and passes the saved id along; an add or edit
     * with no id passes null.
     */
    fun saved(id: Int?): ProfilesNav = copy(page = from, land = id)

    /** The page to pop back to, or null when back should leave the whole flow. */
    fun back(): ProfilesNav? = when (page) {
        is Page.Edit -> copy(page = from)
        // If the flow opened on Manage, back leaves the flow; otherwise it returns to Pick.
        Page.Manage -> if (start == Page.Manage) null else copy(page = Page.Pick, from = Page.Pick)
        Page.Pick -> null
    }
}

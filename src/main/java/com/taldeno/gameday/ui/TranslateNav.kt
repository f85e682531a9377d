package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodKind

import kotlinx.coroutines.flow.MutableStateFlow

/** Handoff for opening a translate category: a caller posts the requested kind to
 *  [requests] for the screen that shows it. */
object TranslateNav {
    /** Id prefix of the translate categories. */
    private const val ALL = "translate:"

    /** Where the request came from; null when not given. Set alongside [requests]. */
    @Volatile var cameFrom: Long? = null

    /**
     * A StateFlow holds only the latest value, so a later open replaces an earlier request that
     * has not yet been handled.
     */
    val requests = MutableStateFlow<VodKind?>(null)

    /** Pose a category request, remembering [from]. */
    fun open(kind: VodKind, from: Long? = null) { cameFrom = from; requests.value = kind }

    /**
     * The kind's name becomes the id suffix, for example translate:X, and isAll recognises the
     * result by its prefix.
     */
    fun category(kind: VodKind) = VodCategory(ALL + kind.name, kind, "Watch in")
    fun isAll(c: VodCategory) = c.id.startsWith(ALL)
}

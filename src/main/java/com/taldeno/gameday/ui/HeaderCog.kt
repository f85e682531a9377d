package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusRequester

/** Focus wiring for a page header's cog and search buttons. */
class HeaderCog internal constructor(
    val requester: FocusRequester,
    val landing: Boolean,
    val search: FocusRequester = FocusRequester(),
    // Which header button a landing rests on, if any.
    val landOn: HeaderSpot? = null,
)

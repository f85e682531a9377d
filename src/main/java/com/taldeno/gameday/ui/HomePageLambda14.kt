package com.taldeno.gameday.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Forwards a click on a home navigation entry to its handler in HomePage.kt.
class HomePageLambda14(
    val nav: HomeNav,
    val id: String,
    val scope: CoroutineScope,
    val scrollState: ScrollState,
    val state: State<*>,
    val map: HashMap<*, *>
) : () -> Unit {

    override fun invoke() {
        // Every captured value is passed through unchanged, so the handler sees the scroll state
        // and scope that existed when this lambda was built.
        return onHomeNavClick(nav, id, scope, scrollState, state, map)
    }
}

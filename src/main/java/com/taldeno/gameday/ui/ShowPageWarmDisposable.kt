/*
 * A disposable effect result that calls leave on the translated-subtitle warm state for the given
 * context when it is disposed.
 */
package com.taldeno.gameday.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.taldeno.gameday.tracks.translate.TranslatedSubs

class ShowPageWarmDisposable(
    private val context: Context,
) : DisposableEffectResult {

    /**
     * Leaves the page's warm state for translated subtitles when this effect leaves composition.
     */
    override fun dispose() {
        TranslatedSubs.pageWarm(context).leave()
    }
}

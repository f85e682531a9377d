/*
 * When the effect is disposed, it calls leave() on the page-warm object that TranslatedSubs
 * returns for the stored context.
 */
package com.taldeno.gameday.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.taldeno.gameday.tracks.translate.TranslatedSubs

class PageWarmDisposable(private val context: Context) : DisposableEffectResult {

  override fun dispose() {
    TranslatedSubs.pageWarm(context).leave()
  }
}

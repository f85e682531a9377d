package com.taldeno.gameday.ui

import android.content.Context
import com.taldeno.gameday.tracks.translate.TranslatedSubs

// Refresh the viewer, ignoring any failure
private suspend fun refreshTranslatedSubsViewer(context: Context) {
  // Catching Throwable also swallows coroutine cancellation, so the caller keeps running after
  // being cancelled here.
  try { TranslatedSubs.refreshViewer(context) } catch (e: Throwable) {}
}

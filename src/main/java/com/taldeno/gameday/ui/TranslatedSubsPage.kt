package com.taldeno.gameday.ui

import android.content.Context

import com.taldeno.gameday.OvernightSubsWork
import com.taldeno.gameday.vod.TranslateIndex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Background work for the overnight-subtitles row; scheduling failures are swallowed.

private suspend fun loadTranslateCounts(index: TranslateIndex) = withContext(Dispatchers.IO) { index.load(); index.counts() }

/**
 * runCatching swallows any failure from scheduling, so a failed schedule never reaches the caller
 * or cancels the calling coroutine.
 */
private suspend fun scheduleOvernightSubs(context: Context): Unit = withContext(Dispatchers.IO) { runCatching { OvernightSubsWork.schedule(context) } }

/**
 * Failures are swallowed here too, so the caller cannot tell whether the overnight setting was
 * applied.
 */
private suspend fun setOvernightSubs(context: Context, on: Boolean): Unit = withContext(Dispatchers.IO) { runCatching { OvernightSubsWork.set(context, on) } }

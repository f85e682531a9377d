/*
 * Builds a free-form speech recognition request that asks for one result, and reports whether any
 * installed activity can handle it.
 */
package com.taldeno.gameday.ui

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent

object Voice {
    /**
     * Builds a new Intent on each call, so request and available never share one mutable instance.
     */
    private fun intent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a team, channel, movie or show")
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)

    fun request(): Intent = intent()

    /**
     * Returns false when no activity matches or when the query throws.
     */
    fun available(context: Context): Boolean = runCatching {
        context.packageManager.queryIntentActivities(intent(), 0).isNotEmpty()
    }.getOrDefault(false)
}

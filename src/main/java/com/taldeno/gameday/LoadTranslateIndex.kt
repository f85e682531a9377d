/*
 * Runs the given index's load and returns whatever that call returns.
 */
package com.taldeno.gameday

import com.taldeno.gameday.vod.TranslateIndex

internal fun loadTranslateIndex(index: TranslateIndex) = index.load()

/*
 * Supplies the translation-model catalogue. It prefers the copy saved in shared preferences and
 * falls back to the one bundled in the assets, which is read once and then cached.
 */
package com.taldeno.gameday.data

import android.content.Context
import com.taldeno.gameday.tracks.translate.MtCatalog

/**
 * The translation-model catalogue: the copy last fetched from the site (prefs "yagi_update",
 * key "models"), else the copy shipped in the assets.
 */
object ModelsSite {
    /**
     * The stored catalogue is raw JSON under KEY, parsed again on every call to current.
     */
    private const val PREFS = "yagi_update"
    private const val KEY = "models"

    /**
     * Volatile, so a catalogue cached on one thread is seen on the others.
     */
    @Volatile private var bakedCopy: MtCatalog? = null

    /** The catalogue shipped with the build; an empty one when the asset is missing or bad. */
    fun baked(context: Context): MtCatalog = bakedCopy ?: (
        runCatching { context.assets.open("mt/models.json").bufferedReader().readText() }.getOrNull()
            ?.let { MtCatalog.parse(it) } ?: MtCatalog(MtCatalog.MODELS_BASE, emptyList())
        ).also { bakedCopy = it }

    /** The catalogue to offer from: the fetched one when it parses, else [baked]. */
    fun current(context: Context): MtCatalog =
        MtCatalog.parse(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null))
            ?: baked(context)
}

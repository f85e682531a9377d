package com.taldeno.gameday

import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind

import java.io.File

/** Reads the saved items of each wanted category, skipping categories with nothing saved. */
internal suspend fun VodModel.readSavedFound(
    wanted: List<VodCategory>,
    kind: VodKind,
): List<Triple<String, List<VodItem>, Long>> = wanted.mapNotNull { cat ->
    val f = itemsFile(kind, cat.id)
    // A null from readItems drops the category; the file's modification time goes out with its
    // items, and lastModified gives 0 when the file is absent.
    readItems(f)?.let { Triple(cat.id, it, f.lastModified()) }
}

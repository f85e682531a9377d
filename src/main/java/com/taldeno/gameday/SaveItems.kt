/*
 * Writes the list as JSON, returning write errors in a Result.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VodItem
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

internal suspend fun saveItems(model: VodModel, file: File, list: List<VodItem>) = runCatching {
  file.writeText(model.json.encodeToString(ListSerializer(VodItem.serializer()), list))
}

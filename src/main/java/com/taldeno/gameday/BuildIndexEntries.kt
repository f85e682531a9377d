/*
 * Normalises each title across all given lists, pairing it with its item.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.match.Text

internal fun buildIndexEntries(lists: List<List<VodItem>>): List<Pair<String, VodItem>> {
  return lists.flatten().map { Text.norm(it.title) to it }
}

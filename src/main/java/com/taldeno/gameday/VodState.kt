package com.taldeno.gameday

import com.taldeno.gameday.data.VersionPrefs
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.vod.ShowPlace

/**
 * Everything the VOD screen needs, in one value.
 */
data class VodState(
  val categories: Map<VodKind, List<VodCategory>> = emptyMap(),
  /** Loaded items, keyed by category key. */
  val items: Map<String, List<VodItem>> = emptyMap(),
  /** Keys with a fetch in flight. */
  val loading: Set<String> = emptySet(),
  val progress: List<WatchEntry> = emptyList(),
  /** Titles the user saved to watch later. */
  val myList: List<VodItem> = emptyList(),
  val places: List<ShowPlace> = emptyList(),
  val allLanguages: Boolean = false,
  val updatedAt: Map<VodKind, Long> = emptyMap(),
  val error: String? = null,
  val versionPrefs: VersionPrefs = VersionPrefs(),
  /** The version the user picked, per stream. */
  val versionPicks: Map<String, String> = emptyMap(),
  /** Streams marked as watched. */
  val watched: Set<String> = emptySet(),
  /** Stream ids the user removed. */
  val removed: Set<String> = emptySet(),
)

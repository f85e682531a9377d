package com.taldeno.gameday

import android.content.SharedPreferences

import com.taldeno.gameday.data.ActiveProfile
import com.taldeno.gameday.data.AllChannelsCache
import com.taldeno.gameday.data.ChannelCache
import com.taldeno.gameday.data.GuideRefresher
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.LiveSource
import com.taldeno.gameday.data.NightlyPart
import com.taldeno.gameday.data.NightlyPlan
import com.taldeno.gameday.data.SourceKind
import com.taldeno.gameday.data.SportsChannels
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodSource
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.ProfileDetector

import java.io.File
import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The work the nightly alarm does, one part at a time. Each part reports a short outcome string.
 */
class NightlyLists(
    private val dir: File,
    private val vodDir: File,
    private val prefs: SharedPreferences,
    private val kind: SourceKind,
    private val live: LiveSource,
    private val vod: VodSource?,
    private val guide: GuideRefresher?,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: () -> ZoneId = ZoneId::systemDefault,
    private val log: (String) -> Unit = {},
) {
    private val cacheFile = File(dir, "channels.tsv")

    private val profiles = NamingProfiles(prefs)

    // The stored profile is made current before any part runs.
    init { ActiveProfile.current = profiles.active }

    /** What the empty states need to write their dates, read now rather than from a running service. */
    fun stamps(): NightlyPlan.Stamps {
        // Tells the guide when the lists were saved, even on a run that never reaches the guide part.
        guide?.listsSaved(AllChannelsCache.savedAt(dir), emptySet())
        // A missing file has a last-modified time of zero, which the empty states read as never
        // saved.
        return NightlyPlan.Stamps(kind, cacheFile.lastModified(),
            if (vod == null) emptyMap() else VodKind.entries.associateWith {
                // A kind with no category file counts for nothing.
                categoriesFile(vodDir, it).lastModified()
            }.filterValues { it > 0 },
            prefs.getLong(VOD_STALE_BEFORE, 0),
            guide?.nextAt(clock()))
    }

    suspend fun run(part: NightlyPart): String = when (part) {
        NightlyPart.CHANNELS -> channels()
        NightlyPart.MOVIES -> categories(VodKind.MOVIE)
        NightlyPart.SHOWS -> categories(VodKind.SERIES)
        NightlyPart.GUIDE -> guide()
    }

    // -- Channels -----------------------------------------------------------------------------

    /** The list read this run, kept for the guide part so it does not read the whole thing a
     *  second time. */
    private var fresh: List<LiveChannel>? = null

    /**
     * Downloads the list if it changed and writes the Sports cache and the whole-list cache.
     * An unchanged list only has the cache file's stamp moved to now.
     */
    private suspend fun channels(): String {
        val loaded = live.downloadIfChanged()
        val now = clock()
        if (loaded == null) {
            // Moving the stamp lets the empty states show this check as the last time the list was
            // confirmed, even though no bytes were written.
            withContext(Dispatchers.IO) { cacheFile.setLastModified(now) }
            return "unchanged"
        }
        val profile = naming(loaded.categories, loaded.channels, now)
        val derived = SportsChannels.derive(loaded.rows, loaded.categories, profile)
        withContext(Dispatchers.IO) {
            // The Sports cache, stamped with the profile it was derived under.
            ChannelCache.save(cacheFile, derived, profile.signature)
            // The channels this run read, for the whole-list Live TV reads.
            AllChannelsCache.save(dir, loaded.channels, loaded.categories)
        }
        // Kept only after both caches are written, so the guide part reads the same channels that
        // were saved.
        fresh = loaded.channels
        return "new list, ${loaded.channels.size} channels (${derived.size} for Sports)"
    }

    /**
     * Which naming profile the list follows right now, and therefore which filters apply.
     * A newly detected profile is stored, logged and made current.
     */
    private fun naming(categories: Map<String, String>, channels: List<LiveChannel>, now: Long): NamingProfile {
        // The day is taken in the device's zone, so detection near midnight uses the local date
        // rather than UTC.
        val today = Instant.ofEpochMilli(now).atZone(zone()).toLocalDate()
        // A failed or empty detection keeps the stored profile.
        val seen = runCatching {
            // A list in Rick's own naming is taken as such without running the general detector.
            if (ProfileDetector.isRick(categories.values)) NamingProfile.RICK else ProfileDetector.detect(categories, channels, today)
        }.getOrNull() ?: return profiles.active
        // A non-null result means the stored profile changed; repeating a known profile returns
        // null and logs nothing.
        val changed = profiles.detected(seen, now)
        if (changed != null) {
            log("naming profile now ${changed.kind} ${changed.signature}")
            ActiveProfile.current = changed
        }
        return profiles.active
    }

    // -- Categories ---------------------------------------------------------------------------

    /** Saves the provider's category list for one VOD kind; a source without VOD is skipped. */
    private suspend fun categories(kind: VodKind): String {
        val source = vod ?: return "not this provider's"
        val fetched = source.categories(kind)
        // An empty answer leaves the saved list in place.
        if (fetched.isEmpty()) return "empty answer; kept the saved list"
        withContext(Dispatchers.IO) { saveCategories(vodDir, kind, fetched) }
        return "${fetched.size} groups"
    }

    // -- Guide --------------------------------------------------------------------------------

    /** Tells the guide which channels it is wanted for, then lets it try a refresh. */
    private suspend fun guide(): String {
        val refresher = guide ?: return "no guide"
        // This run's list when there was one, otherwise the saved one.
        val channels = fresh ?: withContext(Dispatchers.IO) { AllChannelsCache.load(dir)?.first } ?: return "no saved list"
        val ids = LiveTvModel.wantedGuideIds(channels)
        refresher.listsSaved(AllChannelsCache.savedAt(dir), ids)
        // A null from attempt is reported as the provider being paused.
        return refresher.attempt()?.name ?: "the provider is paused"
    }

    // -- VOD categories on disk ------------------------------------------------------------------

    companion object {
        /** Preference key for the time before which saved VOD lists count as stale. */
        const val VOD_STALE_BEFORE = "vod_stale_before"

        fun categoriesFile(dir: File, kind: VodKind) = File(dir, "vod_${kind.name}_categories.tsv")

        fun saveCategories(dir: File, kind: VodKind, list: List<VodCategory>) {
            val out = categoriesFile(dir, kind)
            // The list is written beside the target first, so a reader never sees a half-written
            // category file.
            val tmp = File(dir, out.name + ".tmp")
            // Tabs and newlines in a name become spaces, because each line holds one category as
            // id, tab, name; a stray separator would split a row.
            tmp.writeText(list.joinToString("\n") { "${it.id}\t${it.name.replace('\t', ' ').replace('\n', ' ')}" })
            // When the rename fails, the temp file is copied over the target and then removed, so
            // a finished list replaces the old one even where rename cannot overwrite.
            if (!tmp.renameTo(out)) { tmp.copyTo(out, overwrite = true); tmp.delete() }
        }
    }
}

package com.taldeno.gameday

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.lineup.Hints
import com.taldeno.gameday.lineup.Lineup
import com.taldeno.gameday.lineup.LineupCache
import com.taldeno.gameday.lineup.TvClassifier
import com.taldeno.gameday.naming.NamingProfile
import java.util.TimeZone
import kotlin.jvm.internal.Ref

// Builds the TV/sports lineup, guarded by the caller's generation: publishLineup refuses a
// superseded build and the task bails. The rebuilt lineup is saved to its own cache only while
// nothing newer has superseded it, so a stale lineup never overwrites a fresher save on disk.
internal class BuildLineupTask(
    val chosen: List<String>,
    val list: List<LiveChannel>,
    val cats: Map<String, String>,
    val profile: NamingProfile,
    val model: LiveTvModel,
    val gen: Ref.IntRef,
    val ids: Map<Long, LiveChannel>,
) {
    fun execute() {
        val t0 = System.nanoTime()
        val tz = TimeZone.getDefault().id
        val hints = Hints.forZone(tz)
        // Caching needs both chosen countries and channels; otherwise an empty lineup is built and
        // nothing is saved.
        val cached = chosen.isNotEmpty() && list.isNotEmpty()
        // The key covers channels, categories, chosen countries, zone hints and naming signature;
        // any change misses the saved copy.
        val listHash = if (cached) LineupCache.key(list, cats, chosen, hints, profile.signature) else ""
        // A lineup saved by a prior run is published first; when it is still current the
        // rebuild below is skipped.
        val saved = if (cached) runCatching { LineupCache.load(model.dir, listHash, ids) }.getOrNull() else null
        if (saved != null) {
            // A stale saved copy is published as provisional, so the rebuild below can replace it.
            val first = model.publishLineup(gen.element, saved.lineup, !saved.current)
            if (saved.current) {
                if (first) YagiLog.i("YagiPerf", "lineup from saved copy (${list.size}): ${(System.nanoTime() - t0) / 1_000_000} ms")
                return
            }
        }
        val built = if (!cached) Lineup.EMPTY else TvClassifier.build(list, cats, chosen, hints, profile)
        val ms = (System.nanoTime() - t0) / 1_000_000
        // A false result means a newer generation superseded this build, so it is neither logged
        // nor saved.
        if (!model.publishLineup(gen.element, built, false)) return
        YagiLog.i("YagiPerf", "lineup build (${list.size}): $ms ms")
        if (cached) {
            // The lock plus the generation check keep an older build from saving after a newer
            // one.
            synchronized(model.lineupSaveLock) {
                if (gen.element == model.lineupGen) runCatching { LineupCache.save(model.dir, listHash, built) }
            }
        }
    }
}

/*
 * Collects device facts, app and subscription state, recent log lines, crash files and historical
 * exit reasons into one JSON report, gzips it and hands the bytes to LogSender with a per-install
 * id. The post function does all its reading on the IO dispatcher. It builds the full report once
 * and, if the compressed size is above MAX_BYTES, rebuilds it once with fewer log lines, one crash
 * and two exits before sending.
 */
package com.taldeno.gameday.diag

import android.content.Context
import android.os.Build
import com.taldeno.gameday.Pro
import com.taldeno.gameday.data.ActiveProfile
import com.taldeno.gameday.match.League
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.timeshift.Disk
import com.taldeno.gameday.timeshift.LiveShift
import com.taldeno.gameday.timeshift.ShiftPrefs
import com.taldeno.gameday.ui.RateMeter
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Assembles a shareable log report from live app state and posts it. */
object Diagnostics {
    /**
     * Preference key in the yagi_diag file under which the generated install id is kept.
     */
    private const val INSTALL = "install_id"
    /**
     * 240 * 1024 = 245,760 bytes of gzip output.
     */
    private const val MAX_BYTES = 240 * 1024      // compressed size above which the report is trimmed

    fun crashDir(context: Context): File = File(context.filesDir, "crash")

    /** Stable random install id, created on first use. */
    fun installId(context: Context): String {
        val p = context.getSharedPreferences("yagi_diag", Context.MODE_PRIVATE)
        // On the first call the key is absent, so a random UUID is made and written with apply(),
        // which returns before the write reaches disk; later calls read the stored value back.
        return p.getString(INSTALL, null)
            ?: UUID.randomUUID().toString().also { p.edit().putString(INSTALL, it).apply() }
    }

    /**
     * Null Build fields become empty strings, and free space is whole megabytes by integer
     * division, so 1,600,000,000 free bytes gives 1525.
     */
    fun device(context: Context) = DeviceInfo(
        manufacturer = Build.MANUFACTURER ?: "",
        model = Build.MODEL ?: "",
        android = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        sdk = Build.VERSION.SDK_INT,
        fireOs = fireOs(),
        freeMb = Disk.freeBytes(context.filesDir) / (1024 * 1024),
    )

    fun app(context: Context, leaguesOn: List<League>): AppInfo {
        return AppInfo(
            version = "0.1.518",
            build = 518,
            namingProfile = ActiveProfile.current.kind.name,
            leaguesOn = leaguesOn.map { it.name },
            pro = proState(
                launched = Pro.launched,
                licensed = Pro.active.value,
                licensee = Pro.plan.value?.label,
                trialDaysLeft = Pro.trialDaysLeft.value.toInt(),
                trialStartedAt = Pro.trialStartedAt,
                trialVerified = Pro.trialStartVerified,
                clockOffsetMs = Pro.clockOffsetMs,
            ),
            timeshiftOn = ShiftPrefs.enabled(context),
            lastRateKbps = lastRateKbps(LiveShift.lastBytesPerSecond, RateMeter.lastArrivingKbps),
            profiles = Profiles.space(context).list.size,
            profileIndex = Profiles.space(context).let { sp -> sp.list.position(sp.activeId) },
        )
    }

    /** The most recent measured download rate, in kilobits/sec. Prefers the recorder reading
     *  ([LiveShift.lastBytesPerSecond] is bytes/sec), falling back to the [RateMeter] reading,
     *  else null. */
    internal fun lastRateKbps(recorderBytesPerSecond: Long?, arrivingKbps: Long?): Long? =
        recorderBytesPerSecond?.let { it * 8 / 1000 } ?: arrivingKbps

    /** Build, compress, and post. Reads recent log + crash files off the main thread. */
    suspend fun post(context: Context, kind: String, crashes: List<File>, leaguesOn: List<League>): String? = withContext(Dispatchers.IO) {
        // Crash files that cannot be read are dropped instead of failing the whole report.
        val crashEntries = crashes.mapNotNull { f -> runCatching { CrashEntry(f.name, f.readText()) }.getOrNull() }
        val deviceInfo = device(context)
        val appInfo = app(context, leaguesOn)
        val exits = ExitReasons.recent(context)
        // Local builder, so both attempts share kind, device and app info and the scrub list; only
        // the log, crash and exit lists vary, and each call takes its own timestamp.
        fun report(log: List<String>, c: List<CrashEntry>, exits: List<ExitEntry>) = LogReport.json(
            kind, Instant.now(),
            deviceInfo, appInfo,
            c, log, LogScrub.secrets, exits,
        )
        var packed = LogReport.gzip(
            report(
                YagiLog.buffer.last(300), crashEntries, exits,
            ),
        )
        // For example, a first packing of 260,000 bytes exceeds 245,760, so the report is rebuilt
        // from the newest 150 log lines, the last crash in the given list and the first two exit
        // entries, and that packing is sent as is.
        if (packed.size > MAX_BYTES) packed = LogReport.gzip(
            report(
                YagiLog.buffer.last(150), crashEntries.takeLast(1), exits.take(2),
            ),
        )            // trimmed fallback
        LogSender.send(packed, installId(context))
    }

    /** The ro.build.version.name system property when it mentions Fire, else null. Detection only. */
    private fun fireOs(): String? = try {
        // Reads the property by reflection on the SystemProperties class; any failure, including a
        // missing class or method, yields null.
        val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        (get.invoke(null, "ro.build.version.name") as? String)?.takeIf { it.contains("Fire", ignoreCase = true) }
    } catch (_: Throwable) { null }
}

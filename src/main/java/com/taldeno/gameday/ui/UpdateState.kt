package com.taldeno.gameday.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.Pro
import com.taldeno.gameday.data.Pricing
import com.taldeno.gameday.data.Release
import com.taldeno.gameday.data.Updates
import com.taldeno.gameday.diag.YagiLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.time.ZoneId

/** The installed build; "0.1.518" in Settings. */
private const val INSTALLED_CODE = 518
private const val PREFS = "yagi_updates"

/** What the update site last said: the check, the newest release, a download's progress, the price. */
object UpdateState {
    val check: MutableState<Updates.Check> = mutableStateOf(Updates.Check.IDLE)
    val release: MutableState<Release?> = mutableStateOf(null)
    /** 0..1 while downloading, [Updates.HANDED_TO_INSTALLER] once handed over, negative after a failure. */
    val progress: MutableState<Float?> = mutableStateOf(null)
    internal val livePricing = mutableStateOf<Pricing?>(null)
    val pricing: State<Pricing?> get() = livePricing
    internal var siteChecked = false
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}

/** Asks the update site for the newest release now (Settings › Check for updates). */
fun checkForUpdatesNow(context: Context) {
    if (UpdateState.check.value == Updates.Check.CHECKING) return
    UpdateState.scope.launch { fetchRelease(null) }
}

private suspend fun fetchRelease(stats: String?) {
    UpdateState.check.value = Updates.Check.CHECKING
    val r = Updates.fetch(stats)
    if (r != null) UpdateState.release.value = r
    UpdateState.check.value = Updates.checked(r)
}

/** Downloads [release]'s APK and hands it to Android's installer. */
fun installUpdate(context: Context, release: Release) {
    val p = UpdateState.progress.value
    if (p != null && p in 0f..1f) return
    UpdateState.scope.launch {
        UpdateState.progress.value = 0f
        try {
            val apk = Updates.download(release, File(context.cacheDir, "update.apk"), { YagiLog.i("YagiUpdate", it) }) {
                UpdateState.progress.value = it.coerceIn(0f, 1f)
            }
            UpdateState.progress.value = Updates.HANDED_TO_INSTALLER
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(context, context.packageName + ".files", apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: Exception) {
            YagiLog.w("YagiUpdate", "update failed: $e")
            UpdateState.progress.value = -1f
        }
    }
}

/** The price to show: the site's latest, else the last one saved, else the built-in one. */
fun currentPricing(context: Context): Pricing =
    UpdateState.pricing.value
        ?: Pricing.parse(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pricing", null))
        ?: Pricing.BUILT_IN

/** Fetches the price from the site (its Date header also sets the trial clock) and keeps it. */
suspend fun refreshPricing(context: Context) {
    val p = Updates.fetchPricing() ?: return
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("pricing", Pricing.encode(p)).apply()
    UpdateState.livePricing.value = p
}

/** Once a run: the version check with its stats, when due today, and the price. */
suspend fun siteCheckOnce(context: Context) {
    if (UpdateState.siteChecked) return
    UpdateState.siteChecked = true
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    val last = prefs.getLong("last_check", 0L)
    val zone = ZoneId.systemDefault()
    if (Updates.dueToday(last, now, zone)) {
        val firstToday = last <= 0L || Updates.localDay(last, zone) != Updates.localDay(now, zone)
        val state = Updates.statsState(Pro.launched, Pro.active.value, Pro.unlocked.value)
        fetchRelease(Updates.statsQuery(INSTALLED_CODE, state, firstToday))
        prefs.edit().putLong("last_check", now).apply()
    }
    refreshPricing(context)
}

/** "Update available" on the trial-ended page, so a locked TV can still update. */
@Composable
fun UpdateChip(modifier: Modifier = Modifier) {
    val release by UpdateState.release
    val progress by UpdateState.progress
    val r = release ?: return
    if (!Updates.isNewer(r, INSTALLED_CODE)) return
    val context = LocalContext.current
    val row = Updates.row(UpdateState.check.value, r, INSTALLED_CODE, progress)
    Surface(
        onClick = { if (row.action == Updates.Action.INSTALL) installUpdate(context, r) },
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(16.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.paper10, contentColor = Palette.text,
            focusedContainerColor = Palette.accent, focusedContentColor = Palette.onAccent,
        ),
    ) {
        Text(row.line, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), fontSize = 13.sp, maxLines = 1)
    }
}

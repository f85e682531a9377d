package com.taldeno.gameday

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.taldeno.gameday.data.ActivationOutcome
import com.taldeno.gameday.data.License
import com.taldeno.gameday.data.ProPlan

/**
 * Pro entitlement: a free trial keyed to the device and timed against the
 * site's clock once it is known, plus license keys checked through [License].
 */
object Pro {

    const val BUY_URL = "shop.example/pro"
    private const val PREFS = "yagi_pro"
    private var loaded = false

    /** Test hook for the launch state; without it the build counts as launched. */
    internal var launchOverride: Boolean? = null
    val launched: Boolean get() = launchOverride ?: true

    /** A stored key with a known plan. */
    private val _active = mutableStateOf(false)
    val active: State<Boolean> get() = _active

    /** The plan of the stored key, if any. */
    private val _plan = mutableStateOf<ProPlan?>(null)
    val plan: State<ProPlan?> get() = _plan

    /** Whether Pro features are open, by key or by a running trial. */
    private val _unlocked = mutableStateOf(false)
    val unlocked: State<Boolean> get() = _unlocked

    private val _trialDaysLeft = mutableStateOf(0)
    val trialDaysLeft: State<Int> get() = _trialDaysLeft   // whole days on the clock, 0 once it runs out

    /** When the trial started, if it has. */
    val trialStartedAt: Long? get() = trial?.atMs

    /** Whether the trial start is marked as verified. */
    val trialStartVerified: Boolean get() = trial?.verified == true

    /** Our clock's offset from the site's time, once known. */
    val clockOffsetMs: Long? get() = siteTime?.offsetMs

    /** Whether the site's time is known yet. */
    val knowsSiteTime: Boolean get() = siteTime != null

    private var prefs: SharedPreferences? = null
    private var deviceId = ""
    private var trial: Trial.Start? = null                 // the trial start, and whether it is verified
    private var siteTime: Trial.SiteTime? = null           // the site's time + the local clocks when it arrived
    internal var wallClock: () -> Long = System::currentTimeMillis       // device clock; replaceable in tests
    internal var elapsedClock: () -> Long = SystemClock::elapsedRealtime // uptime, unaffected by changes to the device date

    /** The site's time arrives on a worker thread; it is posted here to the
     *  main thread, where the Compose state lives. */
    private val mainThread: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Convenience wrapper — load from the app's own SharedPreferences file. */
    fun load(context: Context) {
        // A second call only refreshes, so the device id and stored values are read once per
        // process.
        if (loaded) { refresh(); return }
        // The trial is keyed to this device; an unreadable or blank id falls back to "unknown".
        val deviceId = try {
            Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )
        } catch (_: Throwable) { null }
        loadFrom(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE), deviceId?.takeIf { it.isNotBlank() } ?: "unknown")
    }

    /** Loads the stored plan, key and trial start from [p] for device [id]. */
    internal fun loadFrom(p: SharedPreferences, id: String) {
        // Guards direct callers in tests as well as load(); state is set from the first prefs and
        // id only.
        if (loaded) { refresh(); return }
        // Set before anything else so that a refresh() below does not return early on the
        // not-loaded check.
        loaded = true
        val storedPlan = p.getString("plan", null)?.let {
            runCatching { ProPlan.valueOf(it) }.getOrNull()
        }
        _plan.value = storedPlan
        // A plan alone is not enough: both a parseable plan and a stored key are needed for the
        // key to count.
        _active.value = storedPlan != null && p.getString("key", null) != null
        // Before launch no trial is loaded; refresh() opens everything.
        if (!launched) { refresh(); return }
        prefs = p
        this.deviceId = id
        // A missing or zero value means no trial has started.
        val storedAt = p.getLong(Trial.key(id), 0L).takeIf { it > 0L }
        val storedTrial = storedAt?.let {
            Trial.Start(it, verified = p.getBoolean(Trial.verifiedKey(id), false))
        }
        trial = storedTrial
        refresh()
    }

    /** Records the site's time [serverMs], stamped with the local clocks at arrival. */
    fun siteDate(serverMs: Long) {
        val st = Trial.SiteTime(
            serverMs = serverMs,
            elapsedMs = elapsedClock(),
            deviceMs = wallClock(),
        )
        // The clocks are read here, at arrival, so the wait before the post runs does not skew the
        // offset.
        mainThread.post { useSiteTime(st) }
    }

    internal fun useSiteTime(t: Trial.SiteTime) {
        // An implausible site time is dropped and any earlier one is kept.
        if (!Trial.plausibleSiteTime(t.serverMs)) return
        siteTime = t
        refresh()
    }

    private fun refresh() {
        // Before launch everything is open and no trial runs.
        if (!launched) { _trialDaysLeft.value = 0; _unlocked.value = true; return }
        // Without loaded prefs there is no trial to read, so the state stays as it is.
        if (!loaded) return
        // Both clocks are read once, so settle and daysLeft use the same instant.
        val now = elapsedClock()
        val process = wallClock()
        val site = siteTime
        val changed = Trial.settle(trial, process, site, now)
            .also { t ->
            // Persist only a non-null outcome that differs from the one held.
            val old = trial
            // Writing only on a change keeps repeated refreshes from rewriting the prefs each
            // time.
            if (t != null && (t.atMs != old?.atMs || t.verified != old?.verified)) {
                // Before loadFrom has stored the prefs this is a no-op and the trial lives in
                // memory only.
                prefs?.edit()
                    ?.putLong(Trial.key(deviceId), t.atMs)
                    ?.putBoolean(Trial.verifiedKey(deviceId), t.verified)
                    ?.apply()
            }
        }
        trial = changed
        // With the site's time known, now is that time walked forward by uptime;
        // otherwise the device clock.
        val verifiedNow = site?.nowAt(now)
        // A stored key stops the trial count: days left show 0 while unlocked stays true through
        // the key.
        val days = if (_active.value) 0
        else Trial.daysLeft(changed?.atMs, verifiedNow ?: process, verifiedNow != null)
        _trialDaysLeft.value = days
        // Expired trial and no key means locked; any day left keeps Pro open.
        _unlocked.value = _active.value || days > 0
    }

    /**
     * Gate a Pro-only action. If locked, invoke [onLocked] (usually open the Pro
     * sheet) and return false; otherwise return true.
     */
    fun requirePro(onLocked: () -> Unit): Boolean {
        // The state is refreshed first, so a trial that ran out since the last refresh is caught
        // here.
        val ok = isUnlockedNow()
        if (!ok) onLocked()
        return ok
    }

    /** Refreshes, then reports whether Pro is open right now. */
    fun isUnlockedNow(): Boolean { refresh(); return _unlocked.value }

    /** Drop every live value so the globals read like a fresh process, for tests. */
    internal fun resetForTest() {
        loaded = false
        trial = null
        prefs = null
        deviceId = ""
        siteTime = null
        // The real clocks are restored so a clock injected by one test does not leak into the
        // next.
        wallClock = System::currentTimeMillis
        elapsedClock = SystemClock::elapsedRealtime
        _active.value = false
        _plan.value = null
        _unlocked.value = false
        _trialDaysLeft.value = 0
    }

    /**
     * Activate a license key. A key that is already stored needs only the first
     * check; a new key is verified a second time, and no answer there gives
     * [ActivationOutcome.Offline]. Only an activated key is saved.
     */
    suspend fun activate(context: Context, rawKey: String): ActivationOutcome {
        load(context)
        val key = License.canonical(rawKey)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The key is compared in canonical form, so a re-entered key with other spacing or case
        // still counts as the same key.
        val sameKey = prefs.getString("key", null) == key
        val outcome = License.judge(License.verify(key, false), sameKey)
        // Every outcome other than Activated is returned unchanged and nothing is saved.
        if (outcome !is ActivationOutcome.Activated) return outcome
        // A null second answer is reported as Offline, even though the first check said Activated.
        if (!sameKey && License.verify(key, true) == null) return ActivationOutcome.Offline
        prefs.edit()
            .putString("key", key)
            .putString("plan", outcome.plan.name)
            .putLong("last_check", System.currentTimeMillis())
            .apply()
        _plan.value = outcome.plan
        _active.value = true
        refresh()
        return outcome
    }

    /**
     * Periodic re-verification of a stored key. An activated result refreshes
     * the plan; a revoked or unknown key is cleared; any other result changes
     * nothing.
     */
    suspend fun recheckIfDue(context: Context) {
        load(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = prefs.getString("key", null) ?: return
        // A missing last_check reads as 0, which is passed to recheckDue as the time of the last
        // check.
        if (!License.recheckDue(prefs.getLong("last_check", 0L), System.currentTimeMillis())) return
        val outcome = License.judge(License.verify(key, false), true)
        if (outcome is ActivationOutcome.Activated) {
            prefs.edit()
                .putString("plan", outcome.plan.name)
                .putLong("last_check", System.currentTimeMillis()).apply()
            _plan.value = outcome.plan
        } else if (outcome == ActivationOutcome.Revoked || outcome is ActivationOutcome.NotFound) {
            prefs.edit().remove("key").remove("plan").remove("last_check").apply()
            _plan.value = null
            _active.value = false
            refresh()
        }
    }
}

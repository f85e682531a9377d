/*
 * Runs the app's site clients under Robolectric against the shared StandIn server, checking both
 * what they return and what the server recorded. The first test keeps the update path in order:
 * version check, pricing and trial clock, download, then the installer hand-off. Under
 * Robolectric, main-thread work waits for the main looper to be idled, so the tests idle it before
 * reading the results.
 */
package com.taldeno.gameday.standin

import android.os.Looper
import com.taldeno.gameday.Pro
import com.taldeno.gameday.data.Pricing
import com.taldeno.gameday.data.Updates
import com.taldeno.gameday.data.WallsSite
import com.taldeno.gameday.diag.LogReport
import com.taldeno.gameday.diag.LogSender
import com.taldeno.gameday.ui.UpdateState
import com.taldeno.gameday.ui.installUpdate
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandIn

/** The app's own https clients reach the stand-in on their hard-coded hosts. */
@RunWith(RobolectricTestRunner::class)
class SiteClientsTest {
    private val server = StandIn.shared
    private val app = RuntimeEnvironment.getApplication()

    @Test fun versionAndPricingSetTheTrialClock() = runBlocking {
        val release = Updates.fetch(Updates.statsQuery(518, "trial", true))!!
        assertTrue(Updates.isNewer(release, 518))
        // The server records each version check's query string, so this checks the stats that were
        // sent.
        assertEquals("v=518&s=trial&first=1", server.versionChecks.last())
        assertEquals(Pricing(29, "Founder price", 500), Updates.fetchPricing())
        // Runs queued main-thread work first, so the clock offset set from the pricing fetch is in
        // place.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Math.abs(Pro.clockOffsetMs!!) < 3000)
        // The downloaded file's length must equal the size the release states.
        assertEquals(release.bytes, Updates.download(release, File(app.cacheDir, "update.apk"), {}) {}.length())
        // Installing hands the download to the installer as an address it may read.
        installUpdate(app, release)
        // Polls up to 500 times at 10 ms each, idling the looper so the install coroutine can run;
        // it stops once progress is neither null nor in 0..1.
        repeat(500) { if (UpdateState.progress.value.let { it == null || it in 0f..1f }) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(Updates.HANDED_TO_INSTALLER, UpdateState.progress.value)
        // The started activity's data comes from FileProvider, hence the content scheme.
        assertEquals("content", shadowOf(app).nextStartedActivity.data!!.scheme)
    }

    @Test fun logUploadIsStored() = runBlocking {
        // The returned code must match the one the server stored with this upload.
        val code = LogSender.send(LogReport.gzip(buildJsonObject { put("kind", "manual") }), "install-1")
        val upload = server.uploads.last()
        assertEquals(upload.code, code)
        assertEquals("install-1", upload.installId)
        assertTrue("manual" in upload.report)
    }

    @Test fun wallsAreParsed() = runBlocking {
        WallsSite.refresh(app)
        assertEquals(listOf("harbour-open", "desert-pines-open", "valley-1000"), WallsSite.current(app)!!.events.map { it.id })
    }
}

package com.taldeno.gameday.standin

import android.os.Looper
import com.taldeno.gameday.Pro
import com.taldeno.gameday.data.ActivationOutcome
import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.ModelsSite
import com.taldeno.gameday.data.Pricing
import com.taldeno.gameday.data.Updates
import com.taldeno.gameday.data.WallsSite
import com.taldeno.gameday.diag.LogReport
import com.taldeno.gameday.diag.LogSender
import com.taldeno.gameday.tracks.translate.MtCatalog
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stubs.server.StandIn

/** The app's own https clients reach the stand-in on their hard-coded hosts. */
@RunWith(RobolectricTestRunner::class)
class SiteClientsTest {
    private val server = StandIn.shared
    private val app = RuntimeEnvironment.getApplication()

    @Test fun versionAndPricingSetTheTrialClock() = runBlocking {
        val release = Updates.fetch(Updates.statsQuery(518, "trial", true))!!
        assertTrue(Updates.isNewer(release, 518))
        assertEquals("v=518&s=trial&first=1", server.versionChecks.last())
        assertEquals(Pricing(29, "Founder price", 500), Updates.fetchPricing())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Math.abs(Pro.clockOffsetMs!!) < 3000)
        assertEquals(release.bytes, Updates.download(release, File(app.cacheDir, "update.apk"), {}) {}.length())
    }

    @Test fun licenceKeyIsRefused() = runBlocking {
        val outcome = Pro.activate(app, "0123abcd0123abcd0123abcd0123abcd")
        assertTrue(outcome is ActivationOutcome.NotFound)
        assertEquals("0123ABCD-0123ABCD-0123ABCD-0123ABCD", server.licenceChecks.last()["license_key"])
    }

    @Test fun logUploadIsStored() = runBlocking {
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

    /** The app names no catalogue URL (data/ModelsSite reads prefs "yagi_update"/"models"): it is stored here as fetched. */
    @Test fun catalogueIsParsedAndAModelDownloads() {
        val text = Http.site.newCall(Http.siteRequest(MtCatalog.MODELS_BASE + "catalog.json").build()).execute().use { it.body!!.string() }
        app.getSharedPreferences("yagi_update", 0).edit().putString("models", text).commit()
        val catalog = ModelsSite.current(app)
        assertEquals(listOf("th", "es", "ar"), catalog.languages.map { it.code })
        val es = catalog.language("es")!!
        ShadowStatFs.registerStats(File(app.filesDir, "mt"), 1_000_000, 500_000, 500_000)
        TranslatedSubs.startDownload(app, es)
        val until = System.currentTimeMillis() + 20_000
        while (TranslatedSubs.downloads.value.isNotEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals(emptyMap<String, Any>(), TranslatedSubs.downloads.value)
        assertNotNull(TranslatedSubs.store(app, es).installed())
    }
}

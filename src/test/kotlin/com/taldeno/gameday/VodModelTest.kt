package com.taldeno.gameday

import android.app.Application
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.Lang
import com.taldeno.gameday.data.Quality
import com.taldeno.gameday.data.QualityCap
import com.taldeno.gameday.data.VersionPrefs
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.data.XtreamSource
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.vod.Verdict
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VodModelTest {
    private val server = MockWebServer()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var showsDown = false

    @Before
    fun serve() {
        Profiles.main(app).edit().clear().commit()
        // The Xtream player_api.php actions the VOD clients call.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val u = request.requestUrl!!
                val body = when (u.queryParameter("action")) {
                    "get_vod_categories" -> """[{"category_id":"1","category_name":"EN - COMEDY"},
                        {"category_id":"2","category_name":"EN - ACTION"},{"category_id":"3","category_name":"NL - ACTIE"}]"""
                    "get_vod_streams" -> if (u.queryParameter("category_id") != "2") "[]"
                        else """[{"stream_id":"11","name":"Heat (1995)","added":"200","container_extension":"mkv"}]"""
                    "get_vod_info" -> if (u.queryParameter("vod_id") != "11") return MockResponse().setResponseCode(500)
                        else """{"info":{"plot":"A heist.","duration_secs":"6000"},"movie_data":{"container_extension":"mkv"}}"""
                    "get_series_categories" -> if (showsDown) return MockResponse().setResponseCode(500)
                        else """[{"category_id":"5","category_name":"ENGLISH SERIES"}]"""
                    // No show name in info: a named show runs into VodNaming's blanked patterns and throws.
                    "get_series_info" -> """{"info":{},"episodes":{"1":[
                        {"id":"501","episode_num":"1","title":"Failure","container_extension":"mkv"},
                        {"id":"502","episode_num":"2","title":"Work","container_extension":"mkv"}]}}"""
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody(body)
            }
        }
        server.start()
    }

    @After
    fun stop() {
        scope.cancel()
        server.shutdown()
    }

    // As AppViewModel builds it: the provider, the profile's main prefs and the app's cache dir.
    private fun model() = VodModel(
        XtreamSource(Creds(server.url("/").toString().trimEnd('/'), "u", "p"), OkHttpClient()),
        Profiles.main(app), scope, app.cacheDir,
    )

    private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(10_000) { block() } }

    private val heat = VodItem(VodKind.MOVIE, 11, "Heat (1995)", categoryId = "2", ext = "mkv")
    private val show = VodItem(VodKind.SERIES, 50, "Slow Horses (2022)", categoryId = "5")

    @Test
    fun categoriesAndItemsComeFromTheProviderIntoTheCacheDir() {
        val vm = model()
        vm.ensureCategories(VodKind.MOVIE)
        await { vm.state.first { it.categories[VodKind.MOVIE] != null } }
        // English categories only, in the RICK order (ACTION before COMEDY).
        val shown = vm.visibleCategories(VodKind.MOVIE)
        assertEquals(listOf("EN - ACTION", "EN - COMEDY"), shown.map { it.name })
        vm.ensureItems(shown[0])
        val items = await { vm.state.first { "2" in it.items }.items.getValue("2") }
        assertEquals(listOf(11L), items.map { it.id })
        assertTrue(File(app.cacheDir, "vod_MOVIE_categories.tsv").exists())
        assertTrue(File(app.cacheDir, "vod_MOVIE_2.json").exists())
        // A new model shows the saved categories without asking the provider again.
        val asked = server.requestCount
        val again = model()
        again.ensureCategories(VodKind.MOVIE)
        await { again.state.first { it.categories[VodKind.MOVIE] != null } }
        assertEquals(asked, server.requestCount)
    }

    @Test
    fun failedCategoriesAreReported() {
        showsDown = true
        val vm = model()
        vm.ensureCategories(VodKind.SERIES)
        val error = await { vm.state.first { it.error != null }.error!! }
        assertTrue(error, error.startsWith("Couldn't load shows"))
        assertTrue(vm.categories(VodKind.SERIES).isEmpty())
    }

    @Test
    fun detailsAreFetchedOnceAndFailuresAreNotKept() {
        val vm = model()
        val details = await { vm.movie(11) }!!
        assertEquals("A heist.", details.plot)
        assertEquals(6000L, details.durationSecs)
        val asked = server.requestCount
        await { vm.movie(11) }
        assertEquals(asked, server.requestCount)
        assertNull(await { vm.movie(12) })
        assertNull(await { vm.movie(12) })
        assertEquals(asked + 2, server.requestCount)
    }

    @Test
    fun aSeasonOpensWithItsEpisodes() {
        val vm = model()
        vm.loadSeason(show, 1)
        val details = await { while (vm.seriesNow(50) == null) delay(20); vm.seriesNow(50)!! }
        assertEquals(listOf(501L, 502L), details.seasons.getValue(1).map { it.id })
        assertEquals(1, vm.showPlace(50)!!.season)
        assertTrue(vm.episodeUrl(501, "mkv").endsWith("/series/u/p/501.mkv"))
    }

    @Test
    fun watchedMarksAndTheContinueRow() {
        val vm = model()
        vm.saveProgress(WatchEntry("m:11", heat, positionMs = 120_000, durationMs = 6_000_000))
        assertEquals(listOf("m:11"), vm.continueWatching(VodKind.MOVIE).map { it.key })
        val removed = vm.removeFromContinue(vm.continueWatching(VodKind.MOVIE)[0])
        assertTrue(vm.continueWatching(VodKind.MOVIE).isEmpty())
        vm.undoRemove(removed)
        assertEquals(1, vm.continueWatching(VodKind.MOVIE).size)
        vm.markFilm(heat, true)
        assertTrue(vm.filmWatched(heat))
        assertTrue(vm.continueWatching(VodKind.MOVIE).isEmpty())
        // An episode entry is marked through the show's details.
        val entry = WatchEntry("e:501", show, episodeId = 501, season = 1, episode = 1, positionMs = 90_000, durationMs = 2_700_000)
        vm.saveProgress(entry)
        assertTrue(await { vm.markEntryWatched(entry) })
        val ep = Episode(501, 1, 1, "Failure", "", 0, null, "mkv")
        assertTrue(vm.episodeWatched(ep))
        // The marks outlive the model.
        val again = model()
        assertTrue(again.filmWatched(heat) && again.episodeWatched(ep))
    }

    @Test
    fun myListIsKeptAcrossModels() {
        val vm = model()
        vm.toggleMyList(heat)
        assertTrue(vm.inMyList(heat))
        assertEquals(listOf(heat), model().state.value.myList)
        vm.toggleMyList(heat)
        assertFalse(vm.inMyList(heat))
    }

    private fun copy(id: Long, quality: Quality) =
        VodCopy(heat.copy(id = id), Lang.ENGLISH, quality, null, false, "Heat", "heat", "1995")

    @Test
    fun versionPickFollowsThePrefsUntilTheViewerChooses() {
        val hd = copy(11, Quality.HD)
        val uhd = copy(12, Quality.UHD)
        val title = VodTitle("heat 1995", VodKind.MOVIE, listOf(hd, uhd))
        val vm = model()
        assertSame(uhd, vm.pick(title))
        vm.setVersionPrefs(VersionPrefs(quality = QualityCap.HD))
        assertSame(hd, vm.pick(title))
        vm.choose(title, uhd)
        assertSame(uhd, vm.pick(title))
        assertSame(uhd, model().pick(title))
    }

    @Test
    fun translateRowHoldsTheTitlesReadyToTranslate() {
        val vm = model()
        val ready = VodTitle("heat 1995", VodKind.MOVIE, listOf(copy(11, Quality.HD)))
        val not = VodTitle("ronin 1998", VodKind.MOVIE, listOf(copy(13, Quality.HD)))
        vm._browse.value = mapOf(VodKind.MOVIE to VodCatalog(VodKind.MOVIE, listOf(ready, not), emptyList(), 2026))
        vm.translateIndex.record(VodKind.MOVIE, ready.key, Verdict.YES, "page")
        vm.translateIndex.record(VodKind.MOVIE, not.key, Verdict.NO, "page")
        assertEquals(listOf(ready), vm.translateRow(VodKind.MOVIE)!!.ready)
        assertNull(model().translateRow(VodKind.SERIES))
    }
}

/*
 * Runs XtreamClient and VodClient against a MockWebServer. Its dispatcher answers 401 when the
 * username or password query differs, answers status when that is not 200, and otherwise picks a
 * JSON body by the action parameter, with no action meaning the account call. ProviderGuard is
 * reset before and after each test, because a refusal recorded in one test would pause every call
 * in the next. The last test builds stream URLs and parses panel start times without touching the
 * server.
 */
package com.taldeno.gameday.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** Sign-in check, live and VOD lists from a panel served by the test, and the provider back-off. */
class XtreamTest {
    private val server = MockWebServer()
    /**
     * account and status are vars, so a test can change the panel's replies between calls on the
     * one running server.
     */
    private var account = """{"user_info":{"auth":1,"status":"Active","exp_date":"4102444800","max_connections":"2"},
        "server_info":{"timezone":"Europe/London"}}"""
    private var status = 200

    @Before fun start() {
        ProviderGuard.resetForTest()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // The password has a space, so this check passes only when the client's query
                // encoding and the server's decoding agree.
                if (url.queryParameter("username") != "bob" || url.queryParameter("password") != "pw 1")
                    return MockResponse().setResponseCode(401)
                if (status != 200) return MockResponse().setResponseCode(status)
                // Each list carries one malformed item: a category with no id, a stream with no
                // name and a VOD item with no id. The assertions show all three dropped.
                return MockResponse().setBody(when (url.queryParameter("action")) {
                    null -> account
                    "get_live_categories" -> """[{"category_id":"1","category_name":"UK | SPORTS"},{"category_name":"no id"}]"""
                    "get_live_streams" -> """[{"stream_id":10,"name":"Sky Sports","category_id":"1","epg_channel_id":"sky.uk",
                        "tv_archive":"1","tv_archive_duration":3},{"stream_id":11,"category_id":"1"},
                        {"stream_id":12,"name":"BT Sport","category_id":"1","tv_archive":0,"tv_archive_duration":5}]"""
                    "get_vod_categories" -> """[{"category_id":"7","category_name":"Action"}]"""
                    "get_vod_streams" -> """[{"stream_id":1,"name":"Old","added":"100","container_extension":"mkv"},
                        {"stream_id":2,"name":"New","added":"200","rating":"7.5"},{"name":"no id"}]"""
                    else -> "[]"
                })
            }
        }
        server.start()
    }

    @After fun stop() { server.shutdown(); ProviderGuard.resetForTest() }

    /**
     * trimEnd leaves the base URL without its trailing slash.
     */
    private fun creds(pass: String = "pw 1") = Creds(server.url("/").toString().trimEnd('/'), "bob", pass)

    @Test fun signsInAndListsLiveAndVod() = runBlocking {
        val client = XtreamClient(creds(), OkHttpClient())
        assertEquals(SignInResult.Ok(LocalDate.of(2100, 1, 1), 2, "Europe/London"), client.checkAccount())
        assertEquals(ZoneId.of("Europe/London"), client.serverInfo())

        val live = client.liveChannels()
        assertEquals(mapOf("1" to "UK | SPORTS"), live.categories)
        assertEquals(listOf(10L, 12L), live.rows.map { it.id })
        // Archive days count only when the panel says archive is on.
        assertEquals(listOf(3, 0), live.rows.map { it.archiveDays })
        assertEquals("sky.uk", live.rows[0].epgId)

        val vod = VodClient(creds(), OkHttpClient())
        assertEquals(listOf("7"), vod.categories(VodKind.MOVIE).map { it.id })
        val items = vod.items(VodKind.MOVIE, "7")
        // Items come newest first by added, so 200 comes before 100, and each item keeps its own
        // container extension.
        assertEquals(listOf(2L, 1L), items.map { it.id })
        assertEquals("mkv", items[1].ext)
    }

    @Test fun signInOutcomes() = runBlocking {
        assertEquals(SignInResult.WrongLogin, XtreamClient(creds("nope"), OkHttpClient()).checkAccount())
        val now = Instant.parse("2026-01-01T00:00:00Z")
        // An expiry before now, read in UTC, gives Expired with that day. auth is accepted as a
        // number, a string or a boolean.
        assertEquals(SignInResult.Expired(LocalDate.of(2025, 12, 31)), SignInCheck.parse(
            """{"user_info":{"auth":"1","status":"Active","exp_date":1767139200}}""", now, ZoneOffset.UTC))
        assertEquals(SignInResult.Inactive("Banned"),
            SignInCheck.parse("""{"user_info":{"auth":true,"status":"Banned"}}""", now))
        assertEquals(SignInResult.NotProvider, SignInCheck.parse("<html>", now))
        assertEquals(SignInResult.ServerError(500), SignInCheck.fromError(ProviderHttpException(500)))
    }

    @Test fun aRefusalPausesEveryProviderCall() = runBlocking {
        // A 429 makes checkAccount report Limited and records a pause. Putting status back to 200
        // shows that the next refusal comes from ProviderGuard, not from the server.
        status = 429
        val client = XtreamClient(creds(), OkHttpClient())
        assertTrue(client.checkAccount() is SignInResult.Limited)
        status = 200
        val before = server.requestCount
        try {
            client.liveChannels(); fail("paused")
        } catch (e: ProviderGuard.Paused) {
            assertEquals(429, e.code)
        }
        // The pause answers before the network is touched.
        assertEquals(before, server.requestCount)
        ProviderGuard.record(404)   // other codes pass without effect
    }

    @Test fun streamUrlsAndPanelStartTimes() {
        val c = Creds("http://panel:8080", "bo b", "p/w")
        // User and password are percent-encoded as path segments, so a space becomes %20 and a
        // slash becomes %2F. The flag switches the extension from ts to m3u8.
        assertEquals("http://panel:8080/live/bo%20b/p%2Fw/5.ts", XtreamUrls(c).live(5, false))
        assertEquals("http://panel:8080/live/bo%20b/p%2Fw/5.m3u8", XtreamUrls(c).live(5, true))
        assertEquals("http://panel:8080/movie/bo%20b/p%2Fw/9.mkv", VodClient(c, OkHttpClient()).movieUrl(9, "mkv"))
        // The panel's date:hour-minute start is read in the panel's zone, so 19:30 in summer
        // London time gives 18:30 UTC.
        assertEquals(Instant.parse("2026-06-01T18:30:00Z"), ServerClock.parseStart("2026-06-01:19-30", ZoneId.of("Europe/London")))
    }
}

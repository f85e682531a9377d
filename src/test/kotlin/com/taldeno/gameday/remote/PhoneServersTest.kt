/*
 * Runs the phone-facing HTTP servers on the loopback address and drives them with plain
 * HttpURLConnection calls. PhoneKeyboardServer serves one page and accepts JSON input of a single
 * form kind, handing each parsed PhoneInput to a callback, and stops itself after a final input.
 * PhoneHopperServer serves a page plus JSON routes backed by PhoneHopperApi and PhoneApi. It calls
 * onPaired on the first page load and refuses everything once its clock reaches expiresAt.
 */
package com.taldeno.gameday.remote

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.hopper.HopperStore
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneServersTest {

    private val host = InetAddress.getLoopbackAddress()

    /**
     * Returns the status, body and Retry-After header; passing a body turns the request into a
     * POST with that body.
     */
    private fun call(url: String, body: String? = null): Triple<Int, String, String?> {
        val c = URL(url).openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        // For codes of 400 and up, HttpURLConnection throws from inputStream, so the body is read
        // from errorStream instead.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        return Triple(code, text, c.getHeaderField("Retry-After"))
    }

    @Test
    fun keyboardServesItsPageTakesTypingAndStopsAfterTheFinalInput() {
        val inputs = mutableListOf<PhoneInput>()
        val server = PhoneKeyboardServer(PhoneForm.SEARCH, "<p>search</p>", { inputs += it })
        server.start(host)
        // The URL ends in a path token. A subpath, or a token with its last two characters
        // changed, gets 403.
        val url = server.url("127.0.0.1")
        try {
            assertEquals(200 to "<p>search</p>", call(url).let { it.first to it.second })
            assertEquals(403, call("$url/x").first)
            assertEquals(403, call(url.dropLast(2) + "zz").first)
            // A payload whose kind does not match the SEARCH form gets 400 and never reaches the
            // callback.
            assertEquals(400, call(url, """{"kind":"licence","key":"K"}""").first)
            assertEquals(200, call(url, """{"kind":"search","query":"ars"}""").first)
            assertEquals(200, call(url, """{"kind":"search","query":"arsenal","submit":true}""").first)
            // Only the two accepted inputs arrive, in order, and submit sets the final flag.
            assertEquals(listOf("ars" to false, "arsenal" to true), inputs.map { (it as PhoneInput.Search).query to it.final })
            // The server stops itself after the final input, not at once, so the test waits before
            // checking.
            Thread.sleep(500)
            assertTrue(!server.isRunning)
        } finally {
            server.stop()
        }
    }

    @Test
    fun keyboardLimitsRequestsPerMinute() {
        var now = 0L
        // The injected clock lets the test move time without sleeping.
        val server = PhoneKeyboardServer(PhoneForm.NAME, "page", {}, limitPerMinute = 2, clock = { now })
        server.start(host)
        val url = server.url("127.0.0.1")
        try {
            assertEquals(200, call(url).first)
            // The 403 for a bad path still counts toward the limit of 2. The next request is
            // refused with 429 and a Retry-After of 60, and moving the clock to 60,000 ms lets
            // requests through again.
            assertEquals(403, call("$url/nope").first)
            val refused = call(url)
            assertEquals(429, refused.first)
            assertEquals("60", refused.third)
            now = 60_000
            assertEquals(200, call(url).first)
        } finally {
            server.stop()
        }
    }

    @Test
    fun phoneBuddyAnswersHopperAndTvRoutesUntilItExpires() {
        var now = 1_000L
        var saved: String? = null
        val news = LiveChannel(7, "Sky News", "1", null)
        // The world resolves only channel id 7 and lists it as the sole favourite.
        val world = HopperWorld(channel = { id -> news.takeIf { it.id == id } }, favoriteChannels = listOf(news))
        // The store saves through the lambda into saved and reads the test's clock.
        val store = HopperStore(null, { saved = it }, { now })
        var paired = 0
        var expired = 0
        val server = PhoneHopperServer(
            page = "<p>buddy</p>",
            api = PhoneHopperApi(store, { world }, { HopAnswer.OK }, { now }),
            phone = PhoneApi({ PhoneWorld(favourites = { listOf(news) }) }, { HopAnswer.OK }, { now }),
            expiresAt = 10_000L,
            onPaired = { paired++ },
            onExpired = { expired++ },
            clock = { now },
        )
        server.start(host)
        val url = server.url("127.0.0.1")
        try {
            // A wrong token is refused and does not count as pairing; the first page load does.
            assertEquals(403, call(url.dropLast(2) + "zz").first)
            assertEquals(0, paired)
            assertEquals("<p>buddy</p>", call(url).second)
            assertEquals(1, paired)
            // Unknown routes give 404, a POST to the state route gives 405, and a JSON array sent
            // to add gives 400.
            assertEquals(404, call("$url/nothing").first)
            assertEquals(404, call("$url/subs").first)
            assertEquals(405, call("$url/state", "{}").first)
            assertEquals(400, call("$url/add", "[1]").first)

            // Adding channel 7 answers with its key "channel:7" and saves the store. The state
            // then shows one pinned item.
            val added = call("$url/add", """{"kind":"channel","id":"7"}""")
            assertEquals(200, added.first)
            assertTrue(added.second, added.second.contains("\"key\":\"channel:7\""))
            assertTrue(saved!!.contains("Sky News"))
            assertTrue(call("$url/state").second.contains("\"pinned\":1"))
            // Loading the first named set answers 409 here.
            assertEquals(409, call("$url/load-set", """{"name":"${com.taldeno.gameday.hopper.HopperSets.NAMES.first()}"}""").first)

            // The tv route lists the favourite channel with its name and number.
            val tv = call("$url/tv").second
            assertTrue(tv, tv.contains("\"name\":\"Sky News\"") && tv.contains("\"number\":1"))
            assertEquals(200, call("$url/play", """{"type":"channel","id":"7","from":"fav"}""").first)

            // Once the clock reaches expiresAt, requests get 403 and onExpired fires once.
            now = 10_000L
            assertEquals(403, call("$url/state").first)
            assertEquals(1, expired)
        } finally {
            server.stop()
        }
    }
}

/*
 * Runs XtreamClient against the StandIn server with the login the server exposes. liveChannels()
 * lists channels, and nowNextListings() fetches the short guide for one channel id.
 */
package com.taldeno.gameday.standin

import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.XtreamClient
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.StandIn

/** The provider's client, built as AppViewModel builds it, against the stand-in. */
class ProviderClientsTest {
    private val server = StandIn.start()
    private val http = OkHttpClient()

    @After fun stop() = server.stop()

    @Test fun nowAndNextComeFromTheShortGuide() = runBlocking {
        val client = XtreamClient(Creds.of(server.url, server.user, server.pass, ""), http)
        val live = client.liveChannels()
        // The titles arrive base64-encoded; a listing whose title doesn't decode is skipped.
        assertTrue(client.nowNextListings(live.rows.first { it.name.startsWith("UK:") }.id).isNotEmpty())
    }
}

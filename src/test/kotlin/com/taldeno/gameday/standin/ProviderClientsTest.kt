package com.taldeno.gameday.standin

import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.SignInResult
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.XtreamClient
import com.taldeno.gameday.data.XtreamSource
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.StandIn

/** The provider's clients, built as AppViewModel builds them, against the stand-in. */
class ProviderClientsTest {
    private val server = StandIn.start()
    private val http = OkHttpClient()
    private fun creds(pass: String = server.pass) = Creds.of(server.url, server.user, pass, "")

    @After fun stop() = server.stop()

    @Test fun xtreamSignsInAndListsLive() = runBlocking {
        assertTrue(XtreamClient(creds(), http).checkAccount() is SignInResult.Ok)
        assertEquals(SignInResult.WrongLogin, XtreamClient(creds("wrong"), http).checkAccount())
        val live = XtreamClient(creds(), http).liveChannels()
        assertEquals("UK | Sports", live.categories["1"])
        assertTrue(live.rows.any { it.name == "UK: Sky Sports Cricket HD" && it.categoryId == "1" })
        assertTrue(XtreamClient(creds(), http).nowNextListings(live.rows.first { it.name.startsWith("UK:") }.id).isNotEmpty())
    }

    @Test fun xtreamSourceServesFilms() = runBlocking {
        val source = XtreamSource(creds(), http)
        val films = source.categories(VodKind.MOVIE).first { it.name == "Sports Films" }
        assertEquals(3, source.items(VodKind.MOVIE, films.id).size)
        val film = source.movie(1001)
        val range = Request.Builder().url(source.movieUrl(1001, film.ext)).header("Range", "bytes=0-9").build()
        assertEquals(206, http.newCall(range).execute().use { it.code })
    }
}

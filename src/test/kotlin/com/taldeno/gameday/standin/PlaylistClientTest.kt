/*
 * Starts the StandIn server and points a PlaylistSource at its get.php link through OkHttp.
 * download() parses the M3U into rows and a category map, and guideUrls() derives the xmltv link
 * from the same username and password. VOD categories and items come from the same source.
 * downloadIfChanged() returns null when the server answers not modified.
 */
package com.taldeno.gameday.standin

import com.taldeno.gameday.data.PlaylistLogin
import com.taldeno.gameday.data.PlaylistSource
import com.taldeno.gameday.data.VodKind
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandIn

/** A playlist login, built as AppViewModel builds it, downloads the stand-in's M3U. */
@RunWith(RobolectricTestRunner::class)
class PlaylistClientTest {
    @Test fun downloadsTheM3u() = runBlocking {
        val server = StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        val link = "${server.url}/get.php?username=demo&password=gameday&type=m3u_plus&output=ts"
        val source = PlaylistSource(PlaylistLogin(link), app.filesDir, File(app.filesDir, "playlist_vod"),
            app.getSharedPreferences("main", 0), PlaylistSource.httpGet(OkHttpClient()))
        val list = source.download()
        val cricket = list.rows.first { it.name == "UK: Sky Sports Cricket HD" }
        // A row's categoryId is the key into the categories map.
        assertEquals("UK | Sports", list.categories[cricket.categoryId])
        assertEquals(listOf("${server.url}/xmltv.php?username=demo&password=gameday"), source.guideUrls())
        assertTrue(source.items(VodKind.MOVIE, source.categories(VodKind.MOVIE).first().id).isNotEmpty())
        // The ETag from the first download is sent back, so nothing new arrives.
        assertNull(source.downloadIfChanged()) // the ETag brings a 304
        server.stop()
    }
}

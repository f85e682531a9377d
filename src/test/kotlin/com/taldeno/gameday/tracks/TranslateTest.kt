/*
 * Tests the offline translation pieces: the model catalogue and its checked download, the line
 * translator that remembers what it translates, the rules for when translation is offered or
 * started, the warm engine handed to one page, and the tap counter. Fake engines stand in for the
 * real one. The asynchronous parts are polled under runBlocking with timeouts.
 */
package com.taldeno.gameday.tracks

import com.taldeno.gameday.tracks.translate.LabsTap
import com.taldeno.gameday.tracks.translate.LineTranslator
import com.taldeno.gameday.tracks.translate.ModelStore
import com.taldeno.gameday.tracks.translate.MtCatalog
import com.taldeno.gameday.tracks.translate.MtStorage
import com.taldeno.gameday.tracks.translate.PageWarm
import com.taldeno.gameday.tracks.translate.SubTranslateException
import com.taldeno.gameday.tracks.translate.SubTranslator
import com.taldeno.gameday.tracks.translate.TranslateOffer
import com.taldeno.gameday.tracks.translate.TranslateRules
import com.taldeno.gameday.tracks.translate.TranslationCache
import com.taldeno.gameday.tracks.translate.ViewerLanguage
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TranslateTest {
    private val model = "model-bytes".toByteArray()
    private val vocab = "vocab-bytes".toByteArray()
    /**
     * Lowercase hex SHA-256, the form the catalogue's sha256 fields carry.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    /**
     * Thai has a model and a vocabulary, Spanish only a model, and German comes from French, so
     * only Thai survives parsing.
     */
    private val catalog = """{"base":"https://models.test/v1","languages":[
        {"code":"th","name":"Thai","native":"ไทย","version":"1","files":[
          {"name":"model.enth.intgemm.alphas.bin","type":"model","size":${model.size},"sha256":"${sha(model)}","path":"th/model.bin"},
          {"name":"vocab.enth.spm","type":"vocab","size":${vocab.size},"sha256":"${sha(vocab)}","path":"th/vocab.spm"}]},
        {"code":"es","name":"Spanish","version":"1","files":[{"name":"m.bin","type":"model","size":1,"sha256":"${sha(model)}","path":"es/m"}]},
        {"code":"de","from":"fr","name":"German","version":"1","files":[]}]}"""

    @Test fun catalogueKeepsCompleteEnglishModelsAndDownloadChecksEveryHash() {
        val th = MtCatalog.parse(catalog)!!.languages.single()
        // The base gains a trailing slash, matching the full URLs the download asks for below.
        assertEquals("th" to "https://models.test/v1/", th.code to MtCatalog.parse(catalog)!!.base)
        assertEquals("int8shiftAlphaAll", th.model.gemmPrecision)
        // An http base makes the whole catalogue unreadable.
        assertNull(MtCatalog.parse(catalog.replace("https://", "http://")))
        val dir = Files.createTempDirectory("mt").toFile()
        // The vocabulary served here differs from the one hashed in the catalogue.
        val served = mutableMapOf("https://models.test/v1/th/model.bin" to model, "https://models.test/v1/th/vocab.spm" to "vocab-bytez".toByteArray())
        val store = ModelStore(dir)
        // The hash mismatch fails the whole download: nothing counts as installed, and the bad
        // vocabulary is not left in the folder.
        assertThrows(IOException::class.java) { store.download(th.model, "https://models.test/v1/", { served[it]!!.inputStream() }) }
        assertNull(store.installed())
        assertFalse(dir.resolve("vocab.enth.spm").exists())
        served["https://models.test/v1/th/vocab.spm"] = vocab
        // With matching bytes, the same download completes and installs.
        store.download(th.model, "https://models.test/v1/", { served[it]!!.inputStream() })
        assertEquals(th.model, store.installed())
        assertTrue(store.ready(th.model))
        assertTrue(MtStorage.fits(300_000_000, 90_000_000))
        assertFalse(MtStorage.fits(250_000_000, 60_000_000))
        // With Spanish not among the pairs, Thai, which carries the larger number, is returned; an
        // asked-for language that is present wins.
        assertEquals("th", ViewerLanguage.pick("es", listOf("de" to 1L, "th" to 2L)))
        assertEquals("de", ViewerLanguage.pick("de", listOf("de" to 1L, "th" to 2L)))
    }

    @Test fun translatorTranslatesQueuedLinesRemembersThemAndReportsAFailedStart() = runBlocking {
        val cache = TranslationCache(Files.createTempDirectory("lines").toFile())
        val sent = mutableListOf<List<String>>()
        val engine = object : LineTranslator {
            var closed = false
            // Records each batch it is given and marks every line with "th:".
            override suspend fun translate(lines: List<String>) = lines.also { sent += it }.map { "th:$it" }
            override fun close() { closed = true }
        }
        // Runs on runBlocking's scope, so its coroutines share this test's thread; warmUp is off.
        val t = SubTranslator(this, { engine }, lang = "th", memory = cache, modelTag = "v1", warmUp = false)
        // The film, the track and activation all come before any line is added.
        t.film("m:7"); t.track("t0"); t.activate()
        t.added("Where are you going tonight?")
        // Each wait polls every 20 ms and is capped at 5 s, so a hang fails the test instead of
        // blocking it.
        withTimeout(5_000) { while (!t.isTranslated("Where are you going tonight?")) delay(20) }
        // One line was added, so one batch went to the engine.
        assertEquals(1, sent.size)
        t.close()
        // Closed while it waits for the next cue, the engine is still released.
        withTimeout(5_000) { while (!engine.closed) delay(20) }
        withTimeout(5_000) { while (cache.loadFilm("m:7", "th", "v1").isEmpty()) delay(20) }
        // Lines are remembered per model tag: under v2 there are none.
        assertTrue(cache.loadFilm("m:7", "th", "v2").isEmpty())

        // A later play whose engine fails still shows the remembered line.
        val again = SubTranslator(this, { throw SubTranslateException("translator didn't start") }, lang = "th", memory = cache, modelTag = "v1")
        // Setting the film alone brings back the line remembered under m:7, Thai and v1.
        again.film("m:7")
        withTimeout(5_000) { while (!again.isTranslated("Where are you going tonight?")) delay(20) }
        // The engine's failure shows as Failed, with the exception's message, once Starting is
        // over.
        assertEquals(SubTranslator.State.Failed("translator didn't start"), again.state.first { it != SubTranslator.State.Starting })
        again.close()
        cache.clear("th")
        // Clearing Thai removes what the film had.
        assertTrue(cache.loadFilm("m:7", "th", "v1").isEmpty())
    }

    @Test fun translationStartsOnlyForReadableEnglishAndAWarmEngineIsHandedOverOnce() = runBlocking {
        fun t(i: Int, lang: String, mime: String? = null) = TrackInfo(TrackKind.TEXT, i, 0, lang, mime = mime, id = "t$i")
        // A PGS track is made of pictures, so it cannot be read as text.
        val eng = t(0, "en"); val pictures = t(1, "en", "application/pgs")
        // The English text track is offered, and the picture track is skipped.
        assertEquals(TranslateOffer.From(eng), TranslateOffer.of(listOf(pictures, eng)))
        assertEquals(TranslateOffer.PicturesOnly, TranslateOffer.of(listOf(pictures)))
        val prefs = TrackPrefs(translateTo = "th")
        // English text, a Thai preference and an installed Thai model start translation to Thai.
        assertEquals("th", TranslateRules.autoStart(listOf(eng), prefs, null, setOf("th")))
        // A native Thai track wins over a translation, and a model not on the TV starts nothing.
        assertNull(TranslateRules.autoStart(listOf(eng, t(2, "th")), prefs, null, setOf("th")))
        assertNull(TranslateRules.autoStart(listOf(eng), prefs, null, emptySet()))
        // A translated pick whose model is not installed falls back to the default pick.
        assertEquals(TrackPick(), TranslateRules.effectivePick(TrackPick(TrackKey.translatedTo("th")), emptySet()))

        val closed = mutableListOf<String>()
        // Engines are plain strings here and closed ones are recorded; an engine nobody takes is
        // kept for 10 ms.
        val warm = PageWarm(this, start = { "engine-$it" }, warmUp = {}, close = { closed += it }, keepMs = 10)
        warm.want("th", "page")
        // take hands over the engine started for Thai, and only once.
        assertEquals("engine-th", warm.take("th")!!.await())
        assertNull(warm.take("th"))
        warm.want("es", "page"); warm.leave()
        delay(200)
        // After leave, the Spanish engine that nobody took is closed; the Thai one was handed
        // over, so it is not.
        assertEquals(listOf("engine-es"), closed)
        val labs = LabsTap()
        // Seven presses a second apart: only the seventh returns true.
        assertEquals(listOf(false, false, false, false, false, false, true), (1..7).map { labs.press(it * 1_000L) })
    }
}

/*
 * Checks that CrashHandler writes each uncaught exception to a file with recent log lines scrubbed
 * through LogScrub, and still hands the throwable to the next handler. Also checks that LogScrub
 * masks URLs, logins, hosts and addresses, and that LogBuffer keeps only its newest lines.
 * LogScrub.secrets is global, so it is set back to NONE after each test.
 */
package com.taldeno.gameday.diag

import com.taldeno.gameday.data.Creds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Crash capture to disk and the scrubbing of secrets out of logs. */
class DiagTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun reset() { LogScrub.secrets = Secrets.NONE }

    @Test fun crashesAreWrittenScrubbedAndHandedOn() {
        LogScrub.secrets = Secrets.of(Creds("http://tv.example.net:8080", "bobuser", "hunter22"))
        val seen = mutableListOf<Throwable>()
        var at = 1_700_000_000_000L
        // The arguments are the crash folder, the next handler, a log-line source and a clock.
        // Stepping the clock one second per crash across seven crashes leaves only KEEP files on
        // disk.
        val handler = CrashHandler(tmp.root, { _, e -> seen += e }, { listOf("I/YagiPlay: open bobuser") }, { at })
        val boom = IllegalStateException("login hunter22 failed")
        repeat(7) { handler.uncaughtException(Thread.currentThread(), boom); at += 1000 }

        assertEquals(7, seen.size)
        assertSame(boom, seen[0])
        val files = CrashFiles.all(tmp.root)
        assertEquals(CrashFiles.KEEP, files.size)
        val text = files.last().readText()
        assertTrue(text.contains("IllegalStateException: login <pass> failed"))
        assertTrue(text.contains("I/YagiPlay: open <user>"))
        assertFalse(text.contains("hunter22") || text.contains("bobuser"))

        // After dismiss, no crash file counts as unseen.
        CrashFiles.dismiss(tmp.root)
        assertEquals(emptyList<Any>(), CrashFiles.unseen(tmp.root))
    }

    @Test fun scrubsUrlsLoginsAndHosts() {
        val s = Secrets.of(Creds("http://tv.example.net:8080", "al", "pa ss"))
        assertEquals("get <url> ok", LogScrub.scrub("get http://tv.example.net:8080/live/al/x/1.ts ok", s))
        assertEquals("/live/<user>/<pass>/9.ts", LogScrub.scrub("/live/someone/secret/9.ts", s))
        // A password query value is hidden even when it matches no known secret.
        assertEquals("password=<hidden>&x=1", LogScrub.scrub("password=abc&x=1", s))
        assertEquals("<host> at <ip>", LogScrub.scrub("tv.example.net:8080 at 10.0.0.2", s))
        // Short values only go where they stand alone; spellings of a value are all caught.
        assertEquals("<user> said; always <pass>? no: <pass>", LogScrub.scrub("al said; always pa%20ss? no: pa ss", s))
        assertEquals("also", LogScrub.scrub("also", s))
    }

    @Test fun logBufferKeepsTheNewestLines() {
        val buf = LogBuffer(3, clock = { 0L })
        repeat(5) { buf.add('I', "YagiPerf", "line $it") }
        assertEquals(listOf("line 3", "line 4"), buf.last(2).map { it.substringAfter(": ") })
        assertTrue(buf.last(1)[0].contains(" I/YagiPerf: "))
        assertEquals(3, buf.last(10).size)
    }
}

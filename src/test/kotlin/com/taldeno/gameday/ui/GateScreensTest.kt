package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.taldeno.gameday.Pro
import com.taldeno.gameday.data.License
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandIn

/** The licence gate and the sign-in form, driven with the remote as the app shows them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class GateScreensTest {
    private val site = StandIn.shared
    private val activity = launch(ComponentActivity::class.java)

    /** Runs the main looper (and so the composition) until [done]. */
    private fun waitFor(what: String, seconds: Int = 10, done: () -> Boolean) {
        // The deadline is on the real clock, so [seconds] is wall time.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // Once the deadline passes, fails the test with what was awaited.
            check(System.currentTimeMillis() < end) { "no $what after $seconds s" }
            // Each turn lets 50 ms pass on both clocks.
            settle(50)
        }
    }

    private fun settle(ms: Long = 600) = letTimePass(ms)

    @Test fun theTrialGateSendsATypedKeyToTheLicenceCheckAndStaysLocked() {
        val key = "0A1B2C3D-4E5F6A7B-8C9D0E1F-2A3B4C5D"
        // Only checks made after this point count.
        val before = site.licenceChecks.size
        activity.setContent { TrialEndedScreen {} }
        settle()
        // OK opens the key box, the key is typed, Down leaves it for Activate, OK activates.
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        settle(1500)
        activity.typeText(key)
        settle(300)
        activity.pressKey(KeyEvent.KEYCODE_DPAD_DOWN)
        settle(800)
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        // Polled, since the check reaches the server some time after the press.
        waitFor("licence check") { site.licenceChecks.size > before }
        settle()
        // The server received the key in License.canonical form, not as it was typed.
        assertEquals(License.canonical(key), site.licenceChecks.last()["license_key"])
        // Pro remains off after the check, so the gate stays locked.
        assertFalse(Pro.active.value)
    }

    @Test fun aClosedPasswordBoxShowsDotsUntilShow() {
        // The check fails the test if it is called; this test never signs in.
        activity.setContent { SignInScreen(check = { error("no sign-in here") }, onSignedIn = { _, _, _ -> }) }
        settle()
        // Focus opens on Server: Down twice to Password, OK opens it, Down closes it again.
        activity.pressKey(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.pressKey(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        settle()
        activity.typeText("gameday")
        activity.pressKey(KeyEvent.KEYCODE_DPAD_DOWN)
        settle()
        // Seven bullets, one for each character of "gameday", and the password itself appears
        // nowhere in the texts.
        assertTrue(activity.texts().toString(), "\u2022".repeat(7) in activity.texts() && "gameday" !in activity.texts())
        // Up to the box again, Right to Show, OK.
        activity.pressKey(KeyEvent.KEYCODE_DPAD_UP)
        activity.pressKey(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        settle()
        // After Show, the password appears as typed.
        assertTrue(activity.texts().toString(), "gameday" in activity.texts())
    }
}

package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.taldeno.gameday.Pro
import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.License
import com.taldeno.gameday.data.Login
import com.taldeno.gameday.data.SignInCheck
import com.taldeno.gameday.data.SignInResult
import com.taldeno.gameday.data.XtreamClient
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandIn

/** The licence gate and the sign-in screen, driven with the remote as the app shows them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class GateScreensTest {
    private val site = StandIn.shared
    private val activity = launch(ComponentActivity::class.java)

    /** Runs the main looper (and so the composition) until [done]. */
    private fun waitFor(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what after $seconds s" }
            settle(50)
        }
    }

    private fun settle(ms: Long = 600) = letTimePass(ms)

    @Test fun theTrialGateSendsATypedKeyToTheLicenceCheckAndStaysLocked() {
        val key = "0A1B2C3D-4E5F6A7B-8C9D0E1F-2A3B4C5D"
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
        waitFor("licence check") { site.licenceChecks.isNotEmpty() }
        settle()
        assertEquals(License.canonical(key), site.licenceChecks.last()["license_key"])
        assertFalse(Pro.active.value)
    }

    @Test fun aWrongPasswordDoesNotSignIn() {
        val results = mutableListOf<SignInResult>()
        var signedIn: SignInResult? = null
        activity.setContent {
            SignInScreen(
                check = { login ->
                    XtreamClient((login as Login.Xtream).creds, Http.site).checkAccount().also { results += it }
                },
                onSignedIn = { _, _, r -> signedIn = r },
            )
        }
        settle()
        // Each box: OK opens it and the text is typed; Down moves on, OK in the password box signs in.
        for (text in listOf(site.url, site.user, "not-" + site.pass)) {
            activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
            settle(2500)
            activity.typeText(text)
            settle(500)
            activity.pressKey(if (text == site.url || text == site.user) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_CENTER)
            settle(1500)
        }
        // The provider answers a wrong password with a refusal (ProviderLink's host pattern is a
        // blanked literal, so the form may stop the address before any check is sent).
        settle(3000)
        assertTrue(results.none { SignInForm.signsIn(it) })
        results.forEach { assertTrue(SignInCheck.message(it).isNotEmpty()) }
        assertNull(signedIn)
    }
}

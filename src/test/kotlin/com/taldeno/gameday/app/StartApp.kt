package com.taldeno.gameday.app

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import com.taldeno.gameday.MainActivity
import com.taldeno.gameday.RestartActivity
import com.taldeno.gameday.data.Account
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.ui.AppOpen
import com.taldeno.gameday.ui.launch
import com.taldeno.gameday.ui.letTimePass
import com.taldeno.gameday.ui.pressKey
import com.taldeno.gameday.ui.snapshot
import com.taldeno.gameday.ui.typeText
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandIn

/**
 * The app's start, the way its host starts it: Robolectric builds MainActivity with the stand-in server running, then
 * plays the steps given in -Dsteps (comma-separated): a key name (UP, DOWN, LEFT, RIGHT, CENTER, BACK, MENU, SEARCH,
 * 0-9), `text:...` to type (`@url`, `@user`, `@pass` stand for the stand-in provider's), `wait:MS`. A PNG of the screen
 * is written to -Dshots (default target/shots) after each step, and the app's log is printed as it grows.
 * The stand-in provider is saved as the account first (the record the app reads at start); -Dsignin=screen leaves it
 * out, so the app opens on its sign-in screen. When the app restarts itself (sign-in, sign-out, profile), the runner
 * starts MainActivity again with the intent RestartActivity would send.
 * Not a test: surefire runs it only when named (see the README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = StandIn.shared
        println("stand-in provider ${server.url}  user ${server.user}  password ${server.pass}")
        if (System.getProperty("signin") != "screen") {
            Account.store(RuntimeEnvironment.getApplication()).save(Creds(server.url, server.user, server.pass))
        }
        // -Dopened=true: start as a process whose opening screen has already played (see the README).
        AppOpen.done = System.getProperty("opened") == "true"
        val shots = File(System.getProperty("shots") ?: "target/shots").apply { mkdirs() }
        var activity = launch(MainActivity::class.java)
        var printed = 0
        fun idle(ms: Long) = letTimePass(ms)
        fun settle(ms: Long, name: String) {
            idle(ms)
            // A restart: what RestartActivity hands the new process.
            val next = shadowOf(activity).nextStartedActivity
            if (next?.component?.className == RestartActivity::class.java.name) {
                println("-- restart: ${next.getStringExtra("restart_note")}")
                activity.finish()
                activity = launch(
                    MainActivity::class.java,
                    Intent(activity, MainActivity::class.java)
                        .putExtra("restart_note", next.getStringExtra("restart_note"))
                        .putExtra("restart_profile_at", next.getLongExtra("restart_profile_at", 0L)),
                )
                idle(ms)
            }
            val lines = YagiLog.buffer.last()
            lines.drop(printed.coerceAtMost(lines.size)).forEach { println(it) }
            printed = lines.size
            activity.snapshot(File(shots, "$name.png"))
            println("-- screen: ${File(shots, "$name.png")}")
        }
        settle(3000, "00-start")
        val steps = System.getProperty("steps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            val name = "%02d-%s".format(i + 1, step.replace(Regex("[^A-Za-z0-9]"), "_").take(30))
            when {
                step.startsWith("text:") -> activity.typeText(
                    step.removePrefix("text:").replace("@url", server.url).replace("@user", server.user).replace("@pass", server.pass),
                )
                step.startsWith("wait:") -> Unit
                else -> activity.pressKey(KEYS[step.uppercase()] ?: error("unknown key $step"))
            }
            settle(step.removePrefix("wait:").toLongOrNull()?.takeIf { step.startsWith("wait:") } ?: 800, name)
        }
    }

    private companion object {
        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "CENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
            "MENU" to KeyEvent.KEYCODE_MENU, "SEARCH" to KeyEvent.KEYCODE_SEARCH,
        ) + (0..9).associate { "$it" to KeyEvent.KEYCODE_0 + it }
    }
}

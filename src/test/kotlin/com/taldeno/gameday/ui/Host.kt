/*
 * Helpers that make Robolectric behave like a TV for the screen tests: launch builds an activity
 * in non-touch mode with window focus, and letTimePass advances both clocks and lays out Compose.
 * The key, text, snapshot and text-reading helpers act on the windows shown. launch must come
 * first, since it sets the recomposer and frame pacing the others rely on. Keys go to the topmost
 * focusable window, and snapshot draws the windows bottom first.
 */
package com.taldeno.gameday.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.Choreographer
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.startup.InitializationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.naming.NamingProfile
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The test side of the TV: builds an activity as a remote-driven device has it (not in touch mode, window
 * focused), sends remote keys and typed text to the top focusable window, and draws the screen to PNG (the class needs
 * @GraphicsMode(NATIVE) for that).
 */
@OptIn(InternalComposeUiApi::class)
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
    // Runs before the activity is built, so start-up work is in place when it is created.
    startProcess()
    // Frames come at the display's pace as the clock moves, rather than at once whenever one is asked for (an endless
    // animation would otherwise never let the Looper go idle).
    ShadowChoreographer.setPaused(true)
    // Compositions run on the main Looper's dispatcher, so their delays keep the Looper's clock (SystemClock), as a
    // device's one clock does; Compose's own dispatcher would time them on the real clock. Frames come from this
    // test's Choreographer: Compose keeps the first one its thread saw, which Robolectric replaces between tests.
    WindowRecomposerPolicy.setFactory {
        // Sets the factory for every window composed from now on in this process.
        it.createLifecycleAwareWindowRecomposer(Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance()))
    }
    // Set before the activity is built, so it starts out of touch mode, as it would with a remote.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    // setup() takes the activity through create, start and resume and makes it visible.
    val controller = (if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)).setup()
    // Lets posted start-up work run before window focus is given, and again afterwards so the
    // focus handlers settle.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    controller.windowFocusChanged(true)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return controller.get()
}

/** What Android does as the app's process starts and Robolectric leaves out: the manifest's start-up provider runs (it starts WorkManager). */
fun startProcess() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.taldeno.gameday.androidx-startup")
}

/**
 * Lets [ms] pass on both clocks: the main Looper's, which Robolectric moves, and the real one that coroutine delays
 * and the app's other threads (network, player, disk) run on.
 */
fun letTimePass(ms: Long) = repeat((ms / 50).toInt().coerceAtLeast(1)) {
    // Time passes in 50 ms steps, rounded down, with at least one step: 8,000 gives 160 steps, 120
    // gives 2 (100 ms), and 10 still passes 50 ms. The real sleep lets other threads work while
    // the Looper moves by the same step.
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    // After each step, every shown window gets the layout a frame would have done.
    windows().forEach(::layOut)
}

/**
 * What a device's next frame does and Robolectric (which draws nothing) leaves out: Compose lays out what changed since
 * the last frame (it does so while drawing, so a list that fills in later would otherwise never be placed).
 */
private fun layOut(view: View) {
    // A Compose root is measured only when it has pending work, and the walk stops there, since
    // its children belong to Compose.
    if (view is ViewRootForTest) { if (view.hasPendingMeasureOrLayout) view.measureAndLayoutForTest() }
    else if (view is ViewGroup) for (i in 0 until view.childCount) layOut(view.getChildAt(i))
}

/** The windows on screen, bottom first (the activity's, then dialogs and popups). */
private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

/** Where keys go, as on a device: the top window that takes focus (a dialog's over the activity's). */
private fun Activity.send(event: KeyEvent) {
    // Windows marked FLAG_NOT_FOCUSABLE never receive keys; the last window left is the topmost.
    val top = windows().lastOrNull { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
    // The activity's own window goes through Activity.dispatchKeyEvent, so the activity's key
    // handling runs as it would on a device.
    if (top == null || top === window.decorView) dispatchKeyEvent(event) else top.dispatchKeyEvent(event)
}

/** The player that a screen's PlayerView shows, found in the activity's window. */
fun Activity.shownPlayer(view: View = window.decorView): Player? = (view as? PlayerView)?.player
    ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { shownPlayer(g.getChildAt(it)) } }

/** One press (down, then up) of the Android [keyCode]. */
fun Activity.pressKey(keyCode: Int) {
    // Both events use the press time as their down time; the up event reads the clock again for
    // its own time.
    val now = SystemClock.uptimeMillis()
    send(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
    send(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0))
}

/** Types [text] as a keyboard would: each character's key events; one with no key goes as ACTION_MULTIPLE text. */
fun Activity.typeText(text: String) {
    // The virtual keyboard's map gives the key events that type a character.
    val map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
    var i = 0
    while (i < text.length) {
        // Steps by code point, so a surrogate pair is typed as one character.
        val n = Character.charCount(text.codePointAt(i))
        val chars = text.substring(i, i + n)
        // getEvents returns null when the map cannot type the characters, and a result with an
        // unknown key code is refused too; either way, one ACTION_MULTIPLE event carrying the text
        // is sent instead.
        val events = map.getEvents(chars.toCharArray())?.takeIf { e -> e.none { it.keyCode == KeyEvent.KEYCODE_UNKNOWN } }
            ?: arrayOf(KeyEvent(SystemClock.uptimeMillis(), chars, KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
        events.forEach { send(it) }
        i += n
    }
}

/** Draws the screen to [file] as PNG: the activity's window, then each dialog or popup over it where it sits. */
fun Activity.snapshot(file: File) {
    val screen = window.decorView
    // The bitmap has the size of the activity's window; any part of another window outside it is
    // cut off.
    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    for (view in windows()) {
        val params = view.layoutParams as WindowManager.LayoutParams
        // Gravity.CENTER holds both centre bits, so only windows centred both ways go in the
        // middle; the activity's window always sits at its own x and y.
        val centred = view !== screen && params.gravity and Gravity.CENTER == Gravity.CENTER
        val x = if (centred) (screen.width - view.width) / 2 else params.x
        val y = if (centred) (screen.height - view.height) / 2 else params.y
        // save and restore stop one window's offset from moving the next.
        canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())
        view.draw(canvas)
        canvas.restore()
    }
    // PNG is lossless, so the quality of 100 does not change the output.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** The texts the window's Compose tree shows. */
fun Activity.texts(): List<String> {
    // The first Compose root found in a depth-first walk of the views.
    fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    fun walk(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { walk(it) }
    // Without a Compose root, the list is empty.
    return root(window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
}

/** A Live TV model of the screen tests' own (a new cache folder, the activity's "tv" prefs) holding [channels] in one UK sports group. */
fun Activity.liveTvModel(channels: List<LiveChannel>): LiveTvModel = LiveTvModel(
    Files.createTempDirectory("tv").toFile(), getSharedPreferences("tv", Context.MODE_PRIVATE), MainScope(), { null },
).also { it.update(channels, mapOf("100" to "UK | Sports"), NamingProfile.RICK) }

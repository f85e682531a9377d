package com.taldeno.gameday.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The test side of the TV: builds an activity as a remote-driven device has it (not in touch mode, window
 * focused), sends remote keys and typed text through dispatchKeyEvent, and draws the screen to PNG (the class needs
 * @GraphicsMode(NATIVE) for that).
 */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    val controller = (if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)).setup()
    controller.windowFocusChanged(true)
    shadowOf(Looper.getMainLooper()).idle()
    return controller.get()
}

/** One press (down, then up) of the Android [keyCode]. */
fun Activity.pressKey(keyCode: Int) {
    val now = SystemClock.uptimeMillis()
    dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
    dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0))
}

/** Types [text] as a keyboard would: each character's key events; one with no key goes as ACTION_MULTIPLE text. */
fun Activity.typeText(text: String) {
    val map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
    var i = 0
    while (i < text.length) {
        val n = Character.charCount(text.codePointAt(i))
        val chars = text.substring(i, i + n)
        val events = map.getEvents(chars.toCharArray())?.takeIf { e -> e.none { it.keyCode == KeyEvent.KEYCODE_UNKNOWN } }
            ?: arrayOf(KeyEvent(SystemClock.uptimeMillis(), chars, KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
        events.forEach { dispatchKeyEvent(it) }
        i += n
    }
}

/** Draws the window to [file] as PNG. */
fun Activity.snapshot(file: File) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

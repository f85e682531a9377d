// Stand-in for androidx.activity (activity): ComponentActivity, OnBackPressedDispatcher and OnBackPressedCallback.
// Not served here, so written from the project's calls. ComponentActivity is a plain android.app.Activity that is also
// a LifecycleOwner following its own onCreate..onDestroy, hosts the Compose scene that setContent makes (key events
// go into it first; snapshot writes its frame to a PNG; typeText and pressKey send keys the way a remote or a keyboard
// would), routes Back to the innermost enabled callback, and hands activity results to the launchers that asked.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.activity.compose.ComposeHost
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.File

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    val onBackPressedDispatcher = OnBackPressedDispatcher { backByDefault() }

    /** The Compose scene made by setContent, if any. */
    internal var host: ComposeHost? = null

    /** Result callbacks of the launchers, by request code. */
    internal val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()
    internal var nextRequestCode = 0x1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        host?.close()
        host = null
        super.onDestroy()
    }

    /** Keys go to the Compose scene first; what it leaves goes the platform's way. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        host?.dispatch(event) == true || super.dispatchKeyEvent(event)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }

    @Suppress("DEPRECATION")
    private fun backByDefault() {
        super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    /** Writes the scene's current frame (drawing one first when something changed) to [file] as a PNG. */
    fun snapshot(file: File) {
        checkNotNull(host) { "setContent was not called" }.snapshot(file)
    }

    /** Sends one press (down, then up) of the Android [keyCode] through dispatchKeyEvent. */
    fun pressKey(keyCode: Int) {
        val now = SystemClock.uptimeMillis()
        dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0))
    }

    /** Types [text] as a hardware keyboard would: the key events of each character go through dispatchKeyEvent. */
    fun typeText(text: String) {
        val map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
        var i = 0
        while (i < text.length) {
            val n = Character.charCount(text.codePointAt(i))
            val chars = text.substring(i, i + n)
            // A character with no key on the map (no events, or events of KEYCODE_UNKNOWN) goes as ACTION_MULTIPLE text.
            val events = map.getEvents(chars.toCharArray())?.takeIf { e -> e.none { it.keyCode == KeyEvent.KEYCODE_UNKNOWN } }
                ?: arrayOf(KeyEvent(SystemClock.uptimeMillis(), chars, KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
            events.forEach { dispatchKeyEvent(it) }
            i += n
        }
    }
}

/** One Back handler; the dispatcher calls the most recently added enabled one. */
abstract class OnBackPressedCallback(enabled: Boolean) {
    var isEnabled = enabled
    internal var dispatcher: OnBackPressedDispatcher? = null

    abstract fun handleOnBackPressed()

    fun remove() {
        dispatcher?.callbacks?.remove(this)
        dispatcher = null
    }
}

class OnBackPressedDispatcher(private val fallback: Runnable? = null) {
    internal val callbacks = ArrayList<OnBackPressedCallback>()

    fun addCallback(callback: OnBackPressedCallback) {
        callback.remove()
        callbacks.add(callback)
        callback.dispatcher = this
    }

    fun hasEnabledCallbacks(): Boolean = callbacks.any { it.isEnabled }

    fun onBackPressed() {
        val callback = callbacks.lastOrNull { it.isEnabled }
        if (callback != null) callback.handleOnBackPressed() else fallback?.run()
    }
}

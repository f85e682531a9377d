// Stand-in for androidx.activity.compose.setContent (activity-compose), with the Compose host behind it. Not served
// here: the composition runs in a desktop ImageComposeScene (1920x1080 px at the display's density) on
// Dispatchers.Main, the main Looper, which also draws a frame every 16 ms while the activity is started and the scene
// has changes. The content sees LocalContext (the activity), LocalConfiguration, LocalLifecycleOwner and the Back
// dispatcher. Android key events are sent in as Compose key events whose native event is the Android one; what the
// scene leaves is done the Android way: arrows move focus, DPAD_CENTER is retried as Enter, Back as Escape and then
// goes to the Back dispatcher, printable characters are typed.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.ComposeSceneFocusManager
import androidx.compose.ui.text.font.fontResources
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val h = host ?: ComposeHost(this).also { host = it }
    h.setContent(content)
}

internal class ComposeHost(private val activity: ComponentActivity) {
    private val scene = ImageComposeScene(
        WIDTH, HEIGHT, Density(activity.resources.displayMetrics.density), coroutineContext = Dispatchers.Main,
    )
    private val handler = Handler(Looper.getMainLooper())
    private var focusManager: FocusManager? = null
    private var frame: Image? = null
    private var closed = false

    /** Back was pressed and nobody in the scene took the down, so its up goes to the dispatcher. */
    private var backTracked = false

    private val tick = object : Runnable {
        override fun run() {
            if (closed) return
            if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && scene.hasInvalidations()) render()
            handler.postDelayed(this, FRAME_MS)
        }
    }

    init {
        fontResources = activity.applicationContext.resources
        handler.post(tick)
    }

    fun setContent(content: @Composable () -> Unit) {
        scene.setContent {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalConfiguration provides activity.resources.configuration,
                LocalLifecycleOwner provides activity,
                LocalOnBackPressedDispatcher provides activity.onBackPressedDispatcher,
            ) {
                val focus = LocalFocusManager.current
                SideEffect { focusManager = focus }
                content()
            }
        }
    }

    private fun render(): Image {
        val image = scene.render(SystemClock.uptimeMillis() * 1_000_000L)
        frame?.close()
        frame = image
        return image
    }

    fun snapshot(file: File) {
        val image = frame?.takeUnless { scene.hasInvalidations() } ?: render()
        file.writeBytes(checkNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes)
    }

    fun close() {
        closed = true
        handler.removeCallbacks(tick)
        scene.close()
        frame?.close()
        frame = null
    }

    /** Sends [e] into the scene; true when it was taken there or acted on the Android way. */
    fun dispatch(e: AndroidKeyEvent): Boolean {
        if (closed) return false
        val type = when (e.action) {
            AndroidKeyEvent.ACTION_DOWN -> KeyEventType.KeyDown
            AndroidKeyEvent.ACTION_UP -> KeyEventType.KeyUp
            else -> {
                // ACTION_MULTIPLE with text: each character is typed.
                val text = e.characters ?: return false
                text.codePoints().forEach { type(it, e) }
                return true
            }
        }
        if (send(composeKey(e.keyCode), type, e)) {
            if (e.keyCode == AndroidKeyEvent.KEYCODE_BACK) backTracked = false
            return true
        }
        val down = type == KeyEventType.KeyDown
        if (down && printable(e.unicodeChar) && type(e.unicodeChar, e)) return true
        return when (e.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_UP -> down && move(FocusDirection.Up)
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> down && move(FocusDirection.Down)
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> down && move(FocusDirection.Left)
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> down && move(FocusDirection.Right)
            AndroidKeyEvent.KEYCODE_DPAD_CENTER -> send(Key.Enter, type, e)
            AndroidKeyEvent.KEYCODE_BACK -> {
                if (send(Key.Escape, type, e)) {
                    backTracked = false
                } else if (down) {
                    backTracked = e.repeatCount == 0 || backTracked
                } else {
                    val pressed = backTracked && !e.isCanceled
                    backTracked = false
                    @Suppress("DEPRECATION")
                    if (pressed) activity.onBackPressed()
                }
                true
            }
            else -> false
        }
    }

    private fun move(direction: FocusDirection): Boolean =
        ((layerFocus?.invoke() as? FocusManager) ?: focusManager)?.moveFocus(direction) == true

    /** Gives the focus owner of the layer that has focus (a dialog's, when one is open); read once from the scene. */
    @OptIn(InternalComposeUiApi::class)
    private val layerFocus: (() -> Any?)? by lazy {
        runCatching {
            val inner = ImageComposeScene::class.java.getDeclaredField("scene").apply { isAccessible = true }.get(scene) as ComposeScene
            val owner = ComposeSceneFocusManager::class.java.getDeclaredField("focusOwner").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            owner.get(inner.focusManager) as () -> Any?
        }.getOrNull()
    }

    @OptIn(InternalComposeUiApi::class)
    private fun send(key: Key, type: KeyEventType, e: AndroidKeyEvent): Boolean = scene.sendKeyEvent(
        KeyEvent(
            key = key,
            type = type,
            codePoint = e.unicodeChar,
            isCtrlPressed = e.isCtrlPressed,
            isMetaPressed = e.isMetaPressed,
            isAltPressed = e.isAltPressed,
            isShiftPressed = e.isShiftPressed,
            nativeEvent = e,
        ),
    )

    /** Desktop text fields take text from AWT KEY_TYPED events, so a character goes in as one of those. */
    @OptIn(InternalComposeUiApi::class)
    private fun type(codePoint: Int, e: AndroidKeyEvent): Boolean {
        val typed = java.awt.event.KeyEvent(
            awtSource, java.awt.event.KeyEvent.KEY_TYPED, e.eventTime, 0,
            java.awt.event.KeyEvent.VK_UNDEFINED, Character.toChars(codePoint)[0],
        )
        return scene.sendKeyEvent(
            KeyEvent(Key.Unknown, KeyEventType.Unknown, codePoint, nativeEvent = typed),
        )
    }

    private fun printable(c: Int): Boolean = c != 0 && !Character.isISOControl(c)

    private companion object {
        const val WIDTH = 1920
        const val HEIGHT = 1080
        const val FRAME_MS = 16L

        val awtSource = object : java.awt.Component() {}

        val KEYS = mapOf(
            AndroidKeyEvent.KEYCODE_DPAD_UP to Key.DirectionUp,
            AndroidKeyEvent.KEYCODE_DPAD_DOWN to Key.DirectionDown,
            AndroidKeyEvent.KEYCODE_DPAD_LEFT to Key.DirectionLeft,
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT to Key.DirectionRight,
            AndroidKeyEvent.KEYCODE_DPAD_CENTER to Key.DirectionCenter,
            AndroidKeyEvent.KEYCODE_ENTER to Key.Enter,
            AndroidKeyEvent.KEYCODE_NUMPAD_ENTER to Key.NumPadEnter,
            AndroidKeyEvent.KEYCODE_BACK to Key.Back,
            AndroidKeyEvent.KEYCODE_ESCAPE to Key.Escape,
            AndroidKeyEvent.KEYCODE_MENU to Key.Menu,
            AndroidKeyEvent.KEYCODE_SEARCH to Key.Search,
            AndroidKeyEvent.KEYCODE_DEL to Key.Backspace,
            AndroidKeyEvent.KEYCODE_FORWARD_DEL to Key.Delete,
            AndroidKeyEvent.KEYCODE_TAB to Key.Tab,
            AndroidKeyEvent.KEYCODE_SPACE to Key.Spacebar,
            AndroidKeyEvent.KEYCODE_SHIFT_LEFT to Key.ShiftLeft,
            AndroidKeyEvent.KEYCODE_SHIFT_RIGHT to Key.ShiftRight,
            AndroidKeyEvent.KEYCODE_PERIOD to Key.Period,
            AndroidKeyEvent.KEYCODE_COMMA to Key.Comma,
            AndroidKeyEvent.KEYCODE_MINUS to Key.Minus,
            AndroidKeyEvent.KEYCODE_SLASH to Key.Slash,
            AndroidKeyEvent.KEYCODE_AT to Key.At,
            AndroidKeyEvent.KEYCODE_MOVE_HOME to Key.MoveHome,
            AndroidKeyEvent.KEYCODE_MOVE_END to Key.MoveEnd,
            AndroidKeyEvent.KEYCODE_PAGE_UP to Key.PageUp,
            AndroidKeyEvent.KEYCODE_PAGE_DOWN to Key.PageDown,
            AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to Key.MediaPlayPause,
            AndroidKeyEvent.KEYCODE_MEDIA_PLAY to Key.MediaPlay,
            AndroidKeyEvent.KEYCODE_MEDIA_PAUSE to Key.MediaPause,
            AndroidKeyEvent.KEYCODE_MEDIA_STOP to Key.MediaStop,
            AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD to Key.MediaFastForward,
            AndroidKeyEvent.KEYCODE_MEDIA_REWIND to Key.MediaRewind,
            AndroidKeyEvent.KEYCODE_MEDIA_NEXT to Key.MediaNext,
            AndroidKeyEvent.KEYCODE_MEDIA_PREVIOUS to Key.MediaPrevious,
            AndroidKeyEvent.KEYCODE_CHANNEL_UP to Key.ChannelUp,
            AndroidKeyEvent.KEYCODE_CHANNEL_DOWN to Key.ChannelDown,
            AndroidKeyEvent.KEYCODE_VOLUME_UP to Key.VolumeUp,
            AndroidKeyEvent.KEYCODE_VOLUME_DOWN to Key.VolumeDown,
            AndroidKeyEvent.KEYCODE_VOLUME_MUTE to Key.VolumeMute,
            AndroidKeyEvent.KEYCODE_INFO to Key.Info,
            AndroidKeyEvent.KEYCODE_GUIDE to Key.Guide,
            AndroidKeyEvent.KEYCODE_CAPTIONS to Key.Captions,
            AndroidKeyEvent.KEYCODE_LAST_CHANNEL to Key.LastChannel,
            AndroidKeyEvent.KEYCODE_PROG_RED to Key.ProgramRed,
            AndroidKeyEvent.KEYCODE_PROG_GREEN to Key.ProgramGreen,
            AndroidKeyEvent.KEYCODE_PROG_YELLOW to Key.ProgramYellow,
            AndroidKeyEvent.KEYCODE_PROG_BLUE to Key.ProgramBlue,
            AndroidKeyEvent.KEYCODE_VOICE_ASSIST to Key.VoiceAssist,
        )

        fun composeKey(code: Int): Key = when (code) {
            in AndroidKeyEvent.KEYCODE_A..AndroidKeyEvent.KEYCODE_Z ->
                Key(java.awt.event.KeyEvent.VK_A + code - AndroidKeyEvent.KEYCODE_A)
            in AndroidKeyEvent.KEYCODE_0..AndroidKeyEvent.KEYCODE_9 ->
                Key(java.awt.event.KeyEvent.VK_0 + code - AndroidKeyEvent.KEYCODE_0)
            in AndroidKeyEvent.KEYCODE_NUMPAD_0..AndroidKeyEvent.KEYCODE_NUMPAD_9 ->
                Key(java.awt.event.KeyEvent.VK_NUMPAD0 + code - AndroidKeyEvent.KEYCODE_NUMPAD_0)
            else -> KEYS[code] ?: Key.Unknown
        }
    }
}

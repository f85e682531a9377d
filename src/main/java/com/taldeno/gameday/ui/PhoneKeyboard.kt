package com.taldeno.gameday.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.tv.material3.Text
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.remote.LanAddress
import com.taldeno.gameday.remote.PhoneForm
import com.taldeno.gameday.remote.PhoneInput
import com.taldeno.gameday.remote.PhoneKeyboardServer
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

private const val PHONE_LOG = "YagiPhone"

/**
 * Open the phone-keyboard bridge for [form] while this composable is on screen, and
 * report what the phone sends. Returns the URL to show as a QR code, or null until the
 * web server is up. Torn down when the composable leaves, or when the activity stops.
 */
@Composable
fun rememberPhoneKeyboard(form: PhoneForm, on: Boolean = true, onInput: (PhoneInput) -> Unit): String? {
    val context = LocalContext.current
    // Only host the bridge while the activity is at least started.
    val started = LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Stopping the activity turns this false, which restarts the effect and tears the server down
    // without leaving composition.
    val active = on && started.value.isAtLeast(Lifecycle.State.STARTED)
    // Fresh keyboard server whenever the form changes, the bridge flips on/off, or the
    // visit count is bumped.
    val latestOnInput = rememberUpdatedState(onInput)
    val url = remember { mutableStateOf<String?>(null) }
    val visit = remember { mutableIntStateOf(0) }   // bump => rebuild + re-show the QR
    LaunchedEffect(form, active, visit.intValue) {
        // Cleared first, so the QR code never shows an address from an earlier server while the
        // new one is still starting.
        url.value = null
        if (!active) return@LaunchedEffect
        val appContext = context.applicationContext
        val mainHandler = Handler(Looper.getMainLooper())
        // Address lookup, page building and bind+listen run on IO; phone input is handed
        // back to the main thread, where this effect runs and tears down.
        var alive = true
        var toasted = false                  // set once the first input has shown the toast
        var server: PhoneKeyboardServer? = null
        try {
            val host = withContext(Dispatchers.IO) {
                // With no LAN address, host stays null, no server is made, and the URL stays null,
                // so no QR code is shown.
                val hostAddr = LanAddress.find(appContext) ?: return@withContext null
                // Build the page for this form, then bind+listen.
                val page = PhonePage.forForm(appContext, form)
                val onPhoneInput: (PhoneInput) -> Unit = { input ->
                    mainHandler.post {
                        // Posts queued before teardown can still run after the effect is
                        // cancelled; alive is only touched on the main thread, so checking it here
                        // drops input from a server that is already stopped.
                        if (alive) {
                            // A brief, identifying ping on the TV: the first input always
                            // pings, later ones only when final, so the console isn't flooded.
                            if (input.final || !toasted) {
                                AppNotice.show(Notice("From Phone Buddy"), ms = 2000)
                            }
                            toasted = true
                            // Read through rememberUpdatedState so a recomposition with a new
                            // lambda is used without restarting the effect and the server.
                            latestOnInput.value(input)
                            if (input.final) {
                                // Changing a LaunchedEffect key cancels this run, so the finally
                                // block stops the current server before the next run starts a
                                // fresh one and clears the URL until it is up.
                                visit.intValue++ // rebuild the server and re-show the QR
                                HomeMemory.note(UseEvent.PHONE_PAIRED)
                            }
                        }
                    }
                }
                server = PhoneKeyboardServer(form, page, onPhoneInput)
                server!!.start(hostAddr)
                hostAddr.hostAddress
            }
            if (host != null) {
                url.value = server!!.url(host)
                YagiLog.i(PHONE_LOG, "phone keyboard on for ${form.page}")
                // Holds the server open until a key changes or the composable leaves; cancellation
                // goes straight to finally.
                awaitCancellation()
            }
        } catch (e: IOException) {
            // Only the exception class is logged, not its message.
            YagiLog.w(PHONE_LOG, "phone keyboard couldn't start: ${e.javaClass.simpleName}")
        } finally {
            // Every exit lands here: the normal path when the dialog leaves, the early return
            // above, and the IOException from a failed bind.
            alive = false
            // Runs for every exit, including an IOException thrown after the server was assigned
            // but before start() finished, so a half-started server is still stopped.
            server?.let { w ->
                w.stop()
                YagiLog.i(PHONE_LOG, "phone keyboard off")
            }
            url.value = null
        }
    }
    return url.value
}

/**
 * The QR code + compact caption, shown while the phone-keyboard bridge is listening. The
 * caption sits in a fixed-width column. [beside] = true places the caption to the right of
 * the QR (row); false stacks it under the QR (column). Shows nothing when [url] is null.
 */
@Composable
fun PhoneQr(url: String?, title: String, modifier: Modifier = Modifier, size: Dp = 92.dp, beside: Boolean = false) {
    // Nothing is drawn while rememberPhoneKeyboard has no URL, which is while it starts, when it
    // is off, or after it stops.
    if (url == null) return
    if (beside) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The last argument is 7% of the size, so 92.dp gives about 6.4.dp.
            QrCode(url, Modifier.size(size), size * 0.07f)
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.width(WORDS_WIDTH),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Text(title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("Scan with your camera, or go to", color = Palette.dim, fontSize = 11.sp, maxLines = 1)
                val proto = url.indexOf("//")
                val brk = url.indexOf('/', proto + 2).let { if (it <= 0) url.length else it }
                Text(url.substring(0, brk), color = Palette.text, fontSize = 11.sp, softWrap = false, maxLines = 1)
                // The second line is left out when the URL has no path.
                if (brk < url.length) {
                    Text(url.substring(brk), color = Palette.text, fontSize = 11.sp, softWrap = false, maxLines = 1)
                }
            }
        }
    } else {
        Column(
            modifier = modifier,
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            QrCode(url, Modifier.size(size), size * 0.07f)
            Column(
                modifier = Modifier.width(WORDS_WIDTH),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Text(title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("Scan with your camera, or go to", color = Palette.dim, fontSize = 11.sp, maxLines = 1)
                // Split the URL after its "host/" so scheme+host stay on one line and the
                // path goes on the next.
                val proto = url.indexOf("//")
                val brk = url.indexOf('/', proto + 2).let { if (it <= 0) url.length else it }
                Text(url.substring(0, brk), color = Palette.text, fontSize = 11.sp, softWrap = false, maxLines = 1)
                if (brk < url.length) {
                    Text(url.substring(brk), color = Palette.text, fontSize = 11.sp, softWrap = false, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Both layouts use this fixed caption width; the URL lines do not wrap, so a long host or path is
 * clipped rather than wrapped.
 */
private val WORDS_WIDTH = 206.dp

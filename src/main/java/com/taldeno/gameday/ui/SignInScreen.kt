/*
 * Draws a TV sign-in form that takes either a server, username and password or a playlist link
 * with an optional guide link, then checks the login and reports the outcome. Typed text goes
 * through SignInForm, which returns either a problem shown in red or a Login that the caller's
 * suspend check tests in a coroutine; only a result that SignInForm.signsIn accepts reaches
 * onSignedIn. Focus rests on two state values: focused names the box being edited, and refocus
 * queues a focus request that a LaunchedEffect applies one frame later. A phone can fill or submit
 * the same form through a SignInTarget that reuses the screen's own helpers.
 */
package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.data.Login
import com.taldeno.gameday.data.SignInCheck
import com.taldeno.gameday.data.SignInResult
import com.taldeno.gameday.remote.PhoneDelivery
import com.taldeno.gameday.remote.PhoneForm
import com.taldeno.gameday.remote.SignInTarget
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The boxes on the sign-in screen. */
internal enum class EditBox { SERVER, USER, PASS, LINK, EPG }

/** Which box the IME action moves on to; null on the last box of a form. */
private object SignInKeys {
    /**
     * The two forms chain separately: SERVER to USER to PASS, and LINK to EPG. A null return marks
     * the last box of a form, which Field turns into a Done key instead of Next.
     */
    fun next(from: EditBox): EditBox? = when (from) {
        EditBox.SERVER -> EditBox.USER
        EditBox.USER -> EditBox.PASS
        EditBox.PASS -> null
        EditBox.LINK -> EditBox.EPG
        EditBox.EPG -> null
    }
}

/**
 * The sign-in screen: the user types the details their IPTV provider gave them,
 * either as server, username and password or as a playlist link.
 */
@Composable
fun SignInScreen(check: suspend (Login) -> SignInResult, onSignedIn: (Login, String, SignInResult) -> Unit) {
    // Only useLink, server and username use rememberSaveable; password, link, epg and the other
    // flags below are held by remember and start over when the screen is re-created.
    var useLink by rememberSaveable { mutableStateOf(false) }
    // Saved so the typed server and username survive this screen being re-created.
    var server by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    var epg by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    // Stays true after a successful check, and together with checking it switches the phone
    // keyboard off.
    var signedIn by remember { mutableStateOf(false) } // the last check signed in
    // Text plus whether it is an error; errors draw in red.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The one EditBox the user is editing, else null.
    var focused by remember { mutableStateOf<EditBox?>(null) }
    // Where keyboard focus goes once an EditBox lets it go.
    var refocus by remember { mutableStateOf<Refocus?>(null) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // One FocusRequester per EditBox, built once, so a box can be focused by its enum value
    // whether or not its form is showing.
    val tiles = remember { EditBox.entries.associateWith { FocusRequester() } }
    val signIn = remember { FocusRequester() }
    // A counter used only as a LaunchedEffect key; bumping it asks for the first box of the
    // current form to take focus again.
    var boxesShown by remember { mutableStateOf(0) }
    val keyboardController = LocalSoftwareKeyboardController.current

    /** Check what the fields hold and start signing in; the result settles asynchronously. */
    fun submit() {
        // Both the Sign in button and the phone's signIn call land here, so this guard stops a
        // second check from starting while one is running.
        if (checking) return // one check at a time
        val result = if (useLink) SignInForm.fromLink(link, epg) else SignInForm.fromFields(server, username, password)
        when (result) {
            is SignInForm.Result.Problem -> message = result.message to true
            is SignInForm.Result.Ready -> {
                val login = result.login
                checking = true
                message = null
                // checking is set before the coroutine starts, so the button label reads
                // "Checking…" and taps on the boxes are ignored until the result arrives.
                scope.launch {
                    val outcome = check(login)
                    val notice = SignInCheck.message(outcome)
                    val ok = SignInForm.signsIn(outcome)
                    // signedIn is set before checking clears, so on success the phone keyboard
                    // stays off. The message's error flag is the inverse of ok, and onSignedIn
                    // runs only after the state shows the result.
                    signedIn = ok
                    checking = false
                    message = notice to !ok
                    if (ok) onSignedIn(login, notice, outcome)
                }
            }
        }
    }

    /** Closes the box and hands focus back to its tile, moving on as the key asked. */
    fun leave(box: EditBox, placesFocus: FocusDirection?) {
        // Clears focused only if this box is still the one being edited, so a late leave from an
        // old box cannot close a newer one.
        if (focused == box) focused = null
        refocus = Refocus(tiles.getValue(box), placesFocus)
    }

    // Enter opens the next box, or on the last one lands on Sign in and submits.
    fun imeAction(box: EditBox) {
        // Example: Enter on USER opens PASS; Enter on PASS closes the box, queues focus for Sign
        // in and submits, the same path the button takes.
        val next = SignInKeys.next(box)
        if (next != null) {
            focused = next
        } else {
            focused = null
            refocus = Refocus(signIn, null)
            submit()
        }
    }

    // Shared by both phone fills: it hides the on-screen keyboard and closes any open box.
    // Switching forms clears the old message, while a fill into the form already shown keeps it.
    fun fromPhone(toLink: Boolean) {
        keyboardController?.hide()
        focused = null
        if (useLink != toLink) {
            useLink = toLink
            message = null
        }
    }

    // Overwrites all three fields at once and shows the fields form, even if the link form was
    // open.
    fun phoneLogin(s: String, u: String, p: String) {
        fromPhone(false)
        server = s
        username = u
        password = p
    }

    fun phoneLink(url: String) {
        fromPhone(true)
        link = url
    }

    // Wraps Field with the shared focus state. Tapping opens a box only while no check runs;
    // onBlur, like leave, clears focused only for the box still being edited.
    @Composable
    fun box(
        tile: EditBox,
        label: String,
        value: String,
        onValueChange: (String) -> Unit,
        placeholder: String,
        keyboard: KeyboardType,
        hidden: Boolean = false,
    ) {
        Field(
            label = label,
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            keyboard = keyboard,
            editing = focused == tile,
            requester = tiles.getValue(tile),
            hidden = hidden,
            last = SignInKeys.next(tile) == null,
            onTap = { if (!checking) focused = tile },
            onMove = { placesFocus -> leave(tile, placesFocus) },
            onBlur = { if (focused == tile) focused = null },
            onAction = { imeAction(tile) },
        )
    }

    // Fills the form from what the user typed on their phone.
    val phoneTarget =
        object : SignInTarget {
            override fun fillLogin(server: String, username: String, password: String) {
                phoneLogin(server, username, password)
            }

            override fun fillLink(url: String) {
                phoneLink(url)
            }

            // Queues focus on Sign in first, so that after a submit started from the phone the
            // TV's focus rests on the button that shows progress.
            override fun signIn() {
                refocus = Refocus(signIn, null)
                submit()
            }
        }
    // The handle returned here is passed to PhoneQr below.
    val login =
        rememberPhoneKeyboard(
            form = PhoneForm.SIGN_IN,
            // Frozen while a check runs and once signed in.
            on = !checking && !signedIn,
            onInput = { json -> PhoneDelivery.signIn(json, phoneTarget) },
        )

    // Enabled only while the link form shows, so Back returns to the fields form. The counter bump
    // then refocuses the SERVER box.
    BackHandler(enabled = useLink) {
        useLink = false
        focused = null
        message = null
        boxesShown++
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.bg).padding(horizontal = 56.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        YagiWordmark(24.dp)
        Spacer(Modifier.height(16.dp))
        Text("Sign in to your IPTV provider", color = Palette.text, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Yagi TV is a player: it comes with no channels or content of its own. Use the " +
                "details your provider gave you. Press OK on a box to type.",
            color = Palette.dim,
            fontSize = 14.sp,
            modifier = Modifier.width(720.dp),
        )
        Spacer(Modifier.height(22.dp))
        Row(verticalAlignment = Alignment.Top) {
            Column {
                // Only one form's boxes are composed at a time; the tiles map still holds
                // requesters for the boxes that are hidden.
                if (!useLink) {
                    box(EditBox.SERVER, "Server", server, { server = it }, "http://example.com:8080", KeyboardType.Uri)
                    Spacer(Modifier.height(10.dp))
                    box(EditBox.USER, "Username", username, { username = it }, "", KeyboardType.Text)
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        box(
                            EditBox.PASS, "Password", password, { password = it }, "", KeyboardType.Password,
                            hidden = !showPassword,
                        )
                        Spacer(Modifier.width(12.dp))
                        // Toggles whether the password box obscures its text; the value itself is
                        // unchanged.
                        ActionButton(if (showPassword) "Hide" else "Show", primary = false) { showPassword = !showPassword }
                    }
                } else {
                    box(EditBox.LINK, "Playlist", link, { link = it }, "http://example.com/playlist.m3u", KeyboardType.Uri)
                    Spacer(Modifier.height(10.dp))
                    box(EditBox.EPG, "TV guide", epg, { epg = it }, "Optional: an XMLTV link", KeyboardType.Uri)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Any M3U playlist link works. An Xtream link (get.php) signs in with the " +
                            "login in it. Leave TV guide empty to use the guide your playlist names.",
                        color = Palette.dim,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(start = 120.dp).width(400.dp),
                    )
                }
                Spacer(Modifier.height(20.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(start = 120.dp),
                ) {
                    ActionButton(
                        label = if (checking) "Checking…" else "Sign in",
                        primary = true,
                        modifier = Modifier.focusRequester(signIn),
                    ) { submit() }
                    ActionButton(
                        label = if (useLink) "Use server, username and password" else "Paste an M3U link instead",
                        primary = false,
                    ) {
                        // Ignored during a check so the form cannot switch under a running
                        // request; unlike Back, this switch does not bump boxesShown.
                        if (!checking) {
                            useLink = !useLink
                            focused = null
                            message = null
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // The Pair's second value picks the colour: true is an error and draws in red,
                // false uses the accent colour.
                message?.let { (text, isError) ->
                    Text(
                        text,
                        color = if (isError) Palette.error else Palette.accent,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(start = 120.dp).width(400.dp),
                    )
                }
            }
            // Pushes the QR to the far edge.
            Spacer(Modifier.weight(1f))
            PhoneQr(login, "Type on your phone", Modifier.width(PHONE_PANEL.dp), size = 112.dp)
        }
    }

    // Focus the first box again after the boxes come and go.
    LaunchedEffect(boxesShown) {
        // Also runs on first composition with key 0. The delay gives a newly shown form time to be
        // placed, and runCatching swallows any exception from requestFocus so the effect cannot
        // crash the screen.
        delay(100)
        runCatching { tiles.getValue(if (useLink) EditBox.LINK else EditBox.SERVER).requestFocus() }
    }
    // Once a box lets focus go, the request waits a frame, then focus moves as the key asked.
    LaunchedEffect(refocus) {
        // refocus is reset to null at the end, so the next request changes the key even if it
        // equals the last one and the effect runs again.
        val r = refocus ?: return@LaunchedEffect
        // Waiting one frame lets the closing box give up focus before the target asks for it.
        withFrameNanos {}
        runCatching { r.target.requestFocus() }
        // Focus first returns to the target, then moves from there in the direction the key asked,
        // so leaving a box with Down lands one step below it.
        r.move?.let { focusManager.moveFocus(it) }
        refocus = null
    }
}

@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType,
    editing: Boolean,
    requester: FocusRequester,
    hidden: Boolean,
    last: Boolean,
    onTap: () -> Unit,
    onMove: (FocusDirection) -> Unit,
    onBlur: () -> Unit,
    onAction: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.dim, fontSize = 16.sp, modifier = Modifier.width(FIELD_LABEL.dp))
        // The Done key on the last box and Next elsewhere both call onAction; imeAction decides
        // what happens next.
        TvEditableBox(
            value = value,
            onChange = onValueChange,
            focused = editing,
            tile = requester,
            onOpen = onTap,
            onLeave = onMove,
            onBlur = onBlur,
            modifier = Modifier.width(FIELD_WIDTH.dp),
            placeholder = placeholder,
            fontSize = 18.sp,
            keyboardType = keyboard,
            imeAction = if (last) ImeAction.Done else ImeAction.Next,
            onAction = onAction,
            obscure = hidden,
        )
    }
}

/**
 * The 120 label width matches the 120 start padding on the buttons and notes, which lines them up
 * under the boxes.
 */
private const val FIELD_LABEL = 120
private const val FIELD_WIDTH = 400
private const val PHONE_PANEL = 212

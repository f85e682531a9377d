/*
 * Shows the paid-licence offer in two forms: a dialog raised over the app and a full-screen gate
 * for when no trial is left. Both render the same screen, which reads the licence and trial state
 * from Pro and holds the typed key, a busy flag and one status message. A key reaches activation
 * either by typing it on the TV or by delivery from a phone, and both routes end in the same
 * activate step. Once the licence becomes active, the key entry and the purchase code are replaced
 * by a confirmation and a single Done action.
 */
package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.taldeno.gameday.Pro
import com.taldeno.gameday.data.ActivationOutcome
import com.taldeno.gameday.data.License
import com.taldeno.gameday.remote.LicenceTarget
import com.taldeno.gameday.remote.PhoneDelivery
import com.taldeno.gameday.remote.PhoneForm
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Features already in the app, drawn with filled dots. */
private val INCLUDED = listOf(
    Perk("Tonight's games, found"),
    Perk("Self-healing streams"),
    Perk("Live TV, movies and shows"),
    Perk("Pause & rewind live TV"),
    Perk("Spoiler-free mode"),
    Perk("Channel Hopper"),
    Perk("Score ticker"),
    Perk("Up to 3 TVs in your home"),
)

/** Features still to come, drawn with hollow dots. */
private val ON_THE_WAY = listOf(
    Perk("Game alerts", soon = true),
    Perk("Backup provider", soon = true),
    Perk("Profiles, parental lock", soon = true),
)

/**
 * The offer raised as a full-width dialog over the running app. Dismissing it, or
 * choosing Not now or Done, calls [onClose].
 */
@Composable
fun GetProDialog(onClose: () -> Unit) {
    // Turning off the platform default width lets the screen fill the window instead of a narrow
    // dialog. Dismissal, Not now and Done all run the same close callback.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        GetProScreen(trialEnded = false, onExit = onClose, onDone = onClose)
    }
}

/** The full-screen gate: no trial left and no licence. Back and Exit call [onExit]. */
@Composable
fun TrialEndedScreen(onExit: () -> Unit) {
    BackHandler(onBack = onExit)
    // Done gets an empty callback here, so pressing it after activation does nothing from this
    // screen.
    GetProScreen(trialEnded = true, onExit = onExit, onDone = {})
}

/**
 * Shared body of the dialog and the gate. trialEnded changes only the heading, the subtitle, a
 * chip and the label of the leaving action.
 */
@Composable
private fun GetProScreen(trialEnded: Boolean, onExit: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both are state reads, so a change in licence or trial count recomposes the screen.
    val active by Pro.active
    val trialDaysLeft by Pro.trialDaysLeft

    var licenseKey by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null hides the message line. The Boolean picks the error colour over the dim one.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // text, isError
    val focus = rememberSetupFocus()
    // The key entry box, focused once the screen settles while no licence is active.
    val keyBox = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Checks the key's shape locally before any request. For example, "abc" fails the check and
    // sets an error with busy left false. A well-formed key sets busy, shows a progress note and
    // launches Pro.activate in the screen's coroutine scope. The outcome's text replaces that note
    // and busy is cleared.
    fun activate() {
        // Stops a second press from launching a second activation while one is running.
        if (busy) return
        if (!License.looksLikeKey(licenseKey)) {
            message = "Keys look like XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX: " +
                "check your Gumroad receipt." to true
            return
        }
        busy = true
        message = "Checking your key…" to false
        scope.launch {
            // The when is used as a value and has no else branch. So any new ActivationOutcome
            // case fails to compile until it gets a message here.
            message = when (val outcome = Pro.activate(context, licenseKey)) {
                is ActivationOutcome.Activated ->
                    "Yagi TV is yours. Thanks for supporting it!" to false
                is ActivationOutcome.TooManyTvs ->
                    "This key is already on ${outcome.limit} TVs, its limit. " +
                        "Another licence is at tvapp.example/pro" to true
                // Revoked and Offline are matched as single objects. The others are matched by
                // type, and TooManyTvs supplies the limit shown in its text.
                ActivationOutcome.Revoked ->
                    "This purchase was refunded, so its key no longer works." to true
                is ActivationOutcome.NotFound ->
                    "That key wasn't found. Check it against your Gumroad receipt, " +
                        "or email hello@tvapp.example." to true
                ActivationOutcome.Offline ->
                    "Couldn't reach Gumroad. Check the internet connection and try again." to true
            }
            busy = false
        }
    }

    // A key arriving from the phone replaces what was typed and clears the message.
    fun phoneKey(key: String) {
        // The message is cleared so an old error doesn't sit under a fresh key.
        licenseKey = key
        message = null
    }

    // The function reference is kept across recompositions unless scope or context changes. It
    // still sees the current key and busy flag, because those delegated variables read their
    // MutableState on each access.
    val activateNow = remember(scope, context) { ::activate }

    // This is a new object on each composition. It routes a phone's fill and activate requests
    // into the same key state and activate step as the TV input.
    val phoneTarget = object : LicenceTarget {
        override fun fillKey(key: String) {
            phoneKey(key)
        }

        override fun activate() {
            keyboard?.hide()
            // Hiding the IME can shift focus; park it on the main action first.
            runCatching { focus.main.requestFocus() }
            activateNow()
        }
    }

    // Once the layout settles, focus Done when licensed and the key box otherwise.
    LaunchedEffect(active) {
        // The 100 ms wait gives the layout time to settle, and the effect restarts whenever active
        // flips.
        delay(100)
        // requestFocus throws if its target isn't in the layout. For example, the key box is
        // absent while a licence is active, so failures are swallowed.
        runCatching {
            if (active) focus.main.requestFocus() else keyBox.requestFocus()
        }
    }

    // The phone entry is offered only while no check is running and no licence is active.
    val phone = rememberPhoneKeyboard(PhoneForm.LICENCE, on = !busy && !active) {
        PhoneDelivery.licence(it, phoneTarget)
    }

    Box(
        Modifier.fillMaxSize()
            .background(Palette.bg)
            .padding(horizontal = 56.dp, vertical = 32.dp)
            .setupKeys(focus),
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                YagiWordmark(26.dp)
                if (trialEnded) UpdateChip(Modifier.padding(start = 16.dp))
            }
            Spacer(Modifier.height(14.dp))

            // Weight 1 makes this row take the height left between the header and the action row.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(48.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // What you get, with the price beside it.
                Column(Modifier.weight(1.1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (trialEnded) "Your 7 days are up" else "Yagi TV Pro",
                            color = Palette.text,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                        // The trial countdown shows only off the gate and before a licence.
                        if (!trialEnded && !active && trialDaysLeft > 0) {
                            Spacer(Modifier.width(14.dp))
                            // Pluralised by count: 1 gives "Trial: 1 day left" and 3 gives "Trial:
                            // 3 days left". A count of 0 or less hides the pill altogether.
                            TagPill(
                                "Trial: $trialDaysLeft day" + (if (trialDaysLeft == 1) "" else "s") + " left",
                                fontSize = 13.sp,
                            )
                        }
                    }
                    Text(
                        text = if (trialEnded) {
                            "Keep it with a one-time licence. Your login, teams and " +
                                "favourites are all still here."
                        } else {
                            "Pay once, yours to keep. No subscription."
                        },
                        color = Palette.dim,
                        fontSize = 15.sp,
                    )
                    Spacer(Modifier.height(14.dp))

                    // The two perk lists split the column width equally.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PerkGroup("Everything you've been using", INCLUDED, Modifier.weight(1f))
                        PerkGroup("On the way, free", ON_THE_WAY, Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(14.dp))
                    PriceTile()
                }

                // Buy on the phone, then type the key here.
                Column(Modifier.weight(1f)) {
                    // After activation, the confirmation replaces the purchase code, the key box
                    // and the phone entry.
                    if (active) {
                        Text("Yagi TV is yours", color = Palette.accent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text("Licence on this TV. Thanks for supporting Yagi TV.", color = Palette.text, fontSize = 16.sp)
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            QrCode(
                                text = "https://tvapp.example/pro",
                                modifier = Modifier.size(116.dp),
                            )
                            Spacer(Modifier.width(18.dp))
                            Column {
                                Text("Buy on your phone", color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                                Text("Scan the code, or go to", color = Palette.dim, fontSize = 14.sp)
                                Text("tvapp.example/pro", color = Palette.accent, fontSize = 19.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                            }
                        }

                        Spacer(Modifier.height(22.dp))
                        Text("Already bought it?", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        Text("Enter the licence key from your Gumroad receipt.", color = Palette.dim, fontSize = 14.sp)
                        Spacer(Modifier.height(10.dp))
                        // Any edit clears the message. D-pad down goes to the main action, and the
                        // keyboard's Done key runs activate just like the button.
                        TvTextBox(
                            value = licenseKey,
                            onChange = { licenseKey = it; message = null },
                            modifier = Modifier.fillMaxWidth().focusProperties { down = focus.main },
                            placeholder = "XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX",
                            focusRequester = keyBox,
                            imeAction = ImeAction.Done,
                            onAction = ::activate,
                        )
                        Spacer(Modifier.height(10.dp))
                        PhoneQr(phone, "Or paste it on your phone", size = 84.dp)
                    }

                    // This sits outside the active branch, so the success message still shows
                    // under the confirmation once the licence turns active.
                    message?.let { (text, isError) ->
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text,
                            color = if (isError) Palette.error else Palette.dim,
                            fontSize = 15.sp,
                        )
                    }
                }
            }

            // A licensed screen has only Done. Otherwise, while a check runs, the main label reads
            // "Checking…", but it still calls activate, which returns early because busy is set.
            if (active) {
                SetupActions(focus, main = "Done", onMain = onDone)
            } else {
                // The secondary action leaves: Exit on the gate, Not now elsewhere.
                SetupActions(
                    focus,
                    main = if (busy) "Checking…" else "Activate",
                    onMain = ::activate,
                    secondary = if (trialEnded) "Exit" else "Not now",
                    onSecondary = onExit,
                )
            }
        }
    }

}

/**
 * Lays out a title and one line per perk, in list order.
 */
@Composable
private fun PerkGroup(title: String, perks: List<Perk>, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(title, color = Palette.dim, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        perks.forEach { PerkLine(it) }
    }
}

/**
 * One perk as a dot and its name. Names may wrap to two lines.
 */
@Composable
private fun PerkLine(perk: Perk) {
    // The dot is a 7 dp circle, clipped before it gets its outline or fill so both stay round.
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // A filled dot for what you have, a hollow one for what is coming.
        Box(
            Modifier.size(7.dp).clip(CircleShape).then(
                if (perk.soon) Modifier.border(1.dp, Palette.dim, CircleShape)
                else Modifier.background(Palette.accent),
            ),
        )
        Spacer(Modifier.width(10.dp))
        // Coming perks are drawn dim, matching their hollow dot.
        Text(
            perk.name,
            color = if (perk.soon) Palette.dim else Palette.text,
            fontSize = 14.sp,
            maxLines = 2,
        )
    }
}

/**
 * The price with its note. [currentPricing] is recomputed whenever the shared
 * [UpdateState] pricing changes.
 */
@Composable
private fun PriceTile() {
    // livePricing serves only as the remember key. currentPricing reads from context, so the tile
    // recomputes only when that shared value changes.
    val context = LocalContext.current
    val livePricing by UpdateState.pricing
    val pricing = remember(livePricing) { currentPricing(context) }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Palette.cardFocused)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The price and its note each stay on one line. A long note is cut with an ellipsis rather
        // than growing the tile.
        Text(pricing.priceText, color = Palette.accent, fontSize = 30.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.width(14.dp))
        Column {
            Text("yours forever", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(
                pricing.note,
                color = Palette.dim,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

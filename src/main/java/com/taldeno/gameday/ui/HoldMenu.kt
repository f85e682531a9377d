/*
 * Shows a modal list of choices for a held card and focuses the first choice once composed. Every
 * option is shown unselected and enabled, and a pick dismisses the menu before running its action.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** The menu a held card opens: its [choices]; a pick runs and closes it, Back closes it. */
@Composable
internal fun HoldMenu(title: String, choices: List<HoldChoice>, onDismiss: () -> Unit) {
    // Remembered so the same requester stays bound to the first option across recompositions. With
    // no choices it is bound to nothing.
    val first = remember { FocusRequester() }
    // usePlatformDefaultWidth set to false lets the column's 420dp width apply instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.width(420.dp).background(Palette.card, RoundedCornerShape(16.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            SheetHeading(title)
            choices.forEachIndexed { i, c ->
                SheetOption(
                    c.label, selected = false, enabled = true,
                    modifier = if (i == 0) Modifier.focusRequester(first) else Modifier,
                    subtitle = c.detail,
                ) {
                    // onDismiss is called before onPick, so the action runs with the menu already
                    // asked to close.
                    onDismiss()
                    c.onPick()
                }
            }
        }
    }
    // Using Unit as the key runs this once when the menu enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { requestSoon(first) }
}

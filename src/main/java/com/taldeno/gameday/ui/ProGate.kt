/*
 * Gates Pro-only actions behind the Pro unlock state and keeps whether the Get Pro sheet is up. A
 * screen calls rememberProGate once. That keeps one gate across recompositions and draws the
 * dialog whenever the gate's showing flag is true. Callers route Pro actions through run, and the
 * dialog's close callback lowers the flag again. ProTag is a separate badge for marking Pro-only
 * rows.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.Pro

/**
 * The way into Pro-only settings. [run] does the Pro action when Pro is unlocked (licence or
 * trial); otherwise it raises the Get Pro sheet and returns false.
 */
@Stable
class ProGate internal constructor() {
    /** The Get Pro sheet is up. */
    var showing by mutableStateOf(false)
        /**
         * Only open and close change this flag, so the sheet is raised by run or open and lowered
         * by the dialog's onClose.
         */
        private set

    /** No licence and no trial left. */
    val locked: Boolean get() = !Pro.unlocked.value

    fun open() { showing = true }

    fun close() { showing = false }

    fun run(block: () -> Unit): Boolean {
        // locked is read again on every call, so an unlock that happens while the gate exists
        // takes effect on the next run without a new gate.
        if (locked) {
            open()
            return false
        }
        // The block runs synchronously before returning; true only reports that it was allowed to
        // run.
        block()
        return true
    }
}

/** A [ProGate] whose Get Pro sheet is drawn here while it shows. */
@Composable
fun rememberProGate(): ProGate {
    val gate = remember { ProGate() }
    // showing is snapshot state, so flipping it recomposes this caller and adds or removes the
    // dialog here; the gate object itself draws nothing.
    if (gate.showing) GetProDialog(onClose = gate::close)
    return gate
}

/** The small "PRO" tag on Pro-only rows; [escalated] (its row focused) draws it solid. */
@Composable
fun ProTag(escalated: Boolean = false) {
    Text(
        "PRO",
        modifier = Modifier
            .background(if (escalated) Palette.accent else Palette.paper10, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (escalated) Palette.onAccent else Palette.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}

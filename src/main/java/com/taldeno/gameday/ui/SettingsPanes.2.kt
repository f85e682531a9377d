package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldeno.gameday.settings.SettingsRow

/**
 * Two-column layout: a fixed-width scrolling column of settings rows on the left,
 * and an optional aside column on the right.
 */
@Composable
private fun RowsAndAside(
    aside: (@Composable ColumnScope.() -> Unit)? = null,
    rows: @Composable ColumnScope.() -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        // The settings list scrolls internally so every row stays reachable.
        Column(
            Modifier.width(SETTING_ROW_WIDTH + 12.dp).fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(start = 6.dp, top = 4.dp, end = 6.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) { rows() }
        // With no aside, the spacer and the right column are left out entirely, leaving only the
        // settings column.
        if (aside != null) {
            Spacer(Modifier.width(26.dp))
            Column(Modifier.width(ASIDE_WIDTH).padding(top = 4.dp)) { aside() }
        }
    }
}

/**
 * Single full-width column for content that needs no aside; it uses the same padding and 1.dp row
 * spacing as the left column of RowsAndAside so both layouts line up.
 */
@Composable
private fun Wide(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 6.dp, top = 4.dp, end = 6.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) { content() }
}

/** A fold header as a pseudo-row: value = "Hide" when open, else the summary. */
@Composable
private fun FoldRow(
    ui: SettingsUi,
    spec: SettingsRow,
    summary: String,
    open: Boolean,
    focusChild: () -> Unit,
) {
    // The remembered lambda is rebuilt only when ui, spec or focusChild changes, so the row keeps
    // the same onFold instance across recompositions.
    SettingRow(
        ui, spec,
        valueText = if (open) "Hide" else summary,
        valueToggle = if (open) Mark.UP else Mark.DOWN,
        onFold = remember(ui, spec, focusChild) {
            {
                // The fold state changes before focusChild runs, so focusChild sees the fold
                // already toggled.
                ui.nav.toggleFold(spec.category)
                focusChild()
            }
        },
    )
}

package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldeno.gameday.Pro
import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow

/** Account pane: provider card, sign-out, the folding player-identity block, and the
 * Pro rows when they are shown. */
@Composable
private fun AccountPane(
    model: SettingsModel,
    ui: SettingsUi,
    set: Set<SettingsRow>,
    onLaunch: (SettingsRow) -> Unit,
) {
    // The fold starts from the navigation state, so a pane rebuilt from that state reopens the
    // identity block as it was left; remember keeps it across recompositions only.
    var advanced by remember { mutableStateOf(ui.nav.isOpen(SettingsCategory.ACCOUNT)) }
    // Licence state and trial days are read once here and shared by the aside card and the Pro
    // row, so both show the same values in one pass.
    val licensed = Pro.active.value
    val days = Pro.trialDaysLeft.value
    // With GET_PRO absent the aside is null and no Pro card is drawn.
    RowsAndAside(
        if (SettingsRow.GET_PRO in set) {
            { ProCard(licensed, days) }
        } else null,
    ) {
        Kicker("Provider", true)
        AccountCard(model.account)
        Spacer(Modifier.height(4.dp))

        SignOutRow(ui, model.onSignOut)

        // Re-read the fold state from the navigation state after a tap.
        FoldRow(
            ui,
            SettingsRow.ACCOUNT_ADVANCED,
            "Player identity",
            advanced,
        ) { advanced = ui.nav.isOpen(SettingsCategory.ACCOUNT) }
        if (advanced) FoldBlock { AccountPaneAdvanced(ui, model) }

        if (SettingsRow.GET_PRO in set) {
            Kicker("Yagi TV Pro")
            SettingRow(
                ui,
                SettingsRow.GET_PRO,
                SettingsLines.proValue(licensed, days),
                SettingsLines.explain(SettingsRow.GET_PRO),
                if (licensed) "Yagi TV Pro" else "Get Pro",
            ) { onLaunch(SettingsRow.GET_PRO) }
            // The licence-key row sits inside the GET_PRO check, so it never shows unless GET_PRO
            // is also in the set.
            if (SettingsRow.LICENCE_KEY in set) {
                SettingRow(
                    ui,
                    SettingsRow.LICENCE_KEY,
                    hint = SettingsLines.explain(SettingsRow.LICENCE_KEY),
                ) {
                    onLaunch(SettingsRow.LICENCE_KEY)
                }
            }
        }
    }
}

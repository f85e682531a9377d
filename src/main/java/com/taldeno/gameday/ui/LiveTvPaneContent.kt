package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow

// FoldBlock content of the live TV pane: the channel names and hidden groups rows.
class LiveTvPaneContent(private val ui: SettingsUi, private val model: SettingsModel) {
    @Composable
    fun invoke(foldBlock: ColumnScope) {
        // Both rows take their explanation text from SettingsLines by row, so the text follows the
        // row enum.
        SettingRow(this.ui, SettingsRow.CHANNEL_NAMES, this.model.channelNames, SettingsLines.explain(SettingsRow.CHANNEL_NAMES), onClick = this.model.onChannelNames);
        // The explanation is only shown while some groups are hidden.
        SettingRow(this.ui, SettingsRow.HIDDEN_GROUPS, SettingsLines.hiddenGroupsValue(this.model.hiddenGroups), SettingsLines.explain(SettingsRow.HIDDEN_GROUPS).takeIf { this.model.hiddenGroups > 0 }, onClick = this.model.onShowGroups);
    }
}

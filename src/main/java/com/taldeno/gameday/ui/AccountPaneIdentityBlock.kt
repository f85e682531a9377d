package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// FoldBlock content of the account pane: the identity row.
class AccountPaneIdentityBlock(private val ui: SettingsUi, private val model: SettingsModel) {
    @Composable
    fun invoke(foldBlock: ColumnScope) {
        // The ColumnScope receiver is not used; the row is emitted into whatever column calls
        // this.
        IdentityRow(this.ui, this.model);
    }
}

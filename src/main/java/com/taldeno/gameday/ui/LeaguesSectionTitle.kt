/*
 * Draws a section's group title as semibold 16sp text in the palette's text colour.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.LeagueGroups

internal class LeaguesSectionTitle(
    private val section: LeagueGroups.Section,
    private val index: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The title at index 0 gets no top padding, while every later title gets 10dp above it.
        // All titles get 2dp below.
        Text(
            section.group.title,
            color = Palette.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(
                top = if (index == 0) 0.dp else 10.dp,
                bottom = 2.dp,
            ),
        )
    }
}

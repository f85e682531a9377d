package com.taldeno.gameday.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.search.Highlight

/** Unfocused container color of the mic button. */
private val KEY = Color(0xFF1C1E22)

/** A horizontally scrolling result lane that releases focus leftward to the given requester. */
@Composable
internal fun ResultLane(
    state: LazyListState,
    requester: FocusRequester,
    content: LazyListScope.() -> Unit,
) {
    // The lambda is remembered per requester so the lane does not hand focusProperties a new
    // lambda on every recomposition. A new requester builds a new lambda.
    val exit = remember<FocusProperties.() -> Unit>(requester) {
        {
            // Leaving the lane to the left moves focus to the given requester. Every other
            // direction keeps the default search, so up and down still reach neighbouring lanes.
            this.exit = { if (it == FocusDirection.Left) requester else FocusRequester.Default }
        }
    }

    // focusGroup makes the row one focus unit, so the exit rule applies when focus leaves the row
    // rather than when it moves between items in it.
    LazyRow(
        modifier = Modifier
            .focusProperties(exit)
            .focusGroup(),
        state = state,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** A result grid, releasing focus leftward to the given requester like the lanes. */
@Composable
private fun ResultGrid(
    state: LazyGridState,
    cellSize: Dp,
    requester: FocusRequester,
    content: LazyGridScope.() -> Unit,
) {
    // This is the same remembered exit rule as the lanes, so left from any grid column returns to
    // the requester.
    val exit = remember<FocusProperties.() -> Unit>(requester) {
        {
            this.exit = { if (it == FocusDirection.Left) requester else FocusRequester.Default }
        }
    }

    // FixedSize keeps every cell at cellSize and fits as many columns as the width allows, rather
    // than stretching cells to fill the row.
    LazyVerticalGrid(
        columns = GridCells.FixedSize(cellSize),
        modifier = Modifier
            .fillMaxSize()
            .focusProperties(exit)
            .focusGroup(),
        state = state,
        contentPadding = PaddingValues(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** A round button labelled "Speak" for voice input. */
@Composable
private fun MicButton(onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = "Speak" },
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = KEY,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(
            focusedScale = 1.06f,
        ),
    ) {
        // The icon has a null description because the surface already carries the "Speak" label,
        // so it is announced once.
        Icon(
            imageVector = Icons.Filled.Mic,
            contentDescription = null,
            modifier = Modifier
                .padding(14.dp)
                .size(22.dp),
        )
    }
}

/** Text with matched characters drawn in accent bold. */
@Composable
private fun Matched(
    text: String,
    query: String,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    color: Color = Color.Unspecified,
    maxLines: Int = 1,
) {
    // The styled string is rebuilt only when the text or the query changes.
    val annotated = remember(text, query) { highlighted(text, query) }
    Text(
        text = annotated,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

private fun highlighted(text: String, query: String): AnnotatedString = buildAnnotatedString {
    append(text)
    Highlight.ranges(text, query).forEach { range ->
        addStyle(
            SpanStyle(color = Palette.accent, fontWeight = FontWeight.Bold),
            range.first,
            range.last + 1,
        )
    }
}

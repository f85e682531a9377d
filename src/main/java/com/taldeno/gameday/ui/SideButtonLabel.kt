/*
 * Draws one line of medium-weight 15 sp text, and the BoxScope receiver means Content can only be
 * called from inside a Box content lambda.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Text label inside a side button's surface.
// Dim fades the label rather than hiding it.
internal class SideButtonLabel(private val dim: Boolean, private val text: String) {
    @Composable
    fun BoxScope.Content() {
        // Padding comes before alpha, so the spacing stays fixed while dim drops opacity to 0.45,
        // and long text is cut to one line with an ellipsis.
        Text(
            text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp).alpha(if (dim) 0.45f else 1f),
        )
    }
}

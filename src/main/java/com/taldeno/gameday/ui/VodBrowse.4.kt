package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.data.VodKind

// Clickable tile that shows how many categories of the given kind the provider offers.
@Composable
private fun CategoriesTile(
    count: Int,
    kind: VodKind,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Focus inverts the colours: the tile takes the text colour as its background and the page
    // background colour as its content, and it grows to 1.05 times its size.
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(width = 320.dp, height = 96.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
    ) {
        // fillMaxSize fills the fixed 320 by 96 dp tile, so Arrangement.Center centres both lines
        // vertically inside it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "All categories  →",
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
            )
            // Only VodKind.MOVIE reads "movie"; every other kind reads "show". The word
            // "categories" stays plural for any count, so 1 gives "1 movie categories from your
            // provider".
            Text(
                "$count ${if (kind == VodKind.MOVIE) "movie" else "show"} ${"categories"} from your provider",
                modifier = Modifier.alpha(0.75f),
                fontSize = 14.sp,
            )
        }
    }
}

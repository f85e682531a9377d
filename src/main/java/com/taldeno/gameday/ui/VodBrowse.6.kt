package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodKind
import kotlinx.coroutines.delay

@Composable
fun VodCategoriesScreen(
    kind: VodKind, model: VodModel, nav: VodNav,
    onOpen: (VodCategory) -> Unit, onBack: () -> Unit,
) {
    val state by model.state.collectAsState()
    // Keyed on kind so switching between movies and shows fetches that kind's categories.
    LaunchedEffect(kind) { model.ensureCategories(kind) }
    // Keys mirror the state fields visibleCategories reads, so the filtered list is recomputed
    // only when one of them changes.
    val cats = remember(state.categories, state.allLanguages, state.versionPrefs, kind) {
        model.visibleCategories(kind)
    }
    val firstFocus = remember { FocusRequester() }
    val grid = rememberLazyGridState()

    // Restore the last-focused category (scroll + focus) when returning to this
    // screen from a list: land exactly where the user left off.
    val lastId = nav.categoryFocus[kind]
    // A remembered id no longer in the visible list (filters changed, or first visit) falls back
    // to the first category; an empty list gives null.
    val target = cats.find { it.id == lastId } ?: cats.firstOrNull()
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.bg).padding(horizontal = 40.dp, vertical = 20.dp),
    ) {
        Text(
            text = (if (kind == VodKind.MOVIE) "Movie" else "Show") + " categories",
            color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            text = "${cats.size} from your provider",
            color = Palette.dim, fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))

        LazyVerticalGrid(
            columns = GridCells.Adaptive(250.dp),
            state = grid,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys by id so item state and requesters follow the category when the list is
            // reordered or filtered.
            items(cats, key = { it.id }) { c ->
                val focused = c.id == target?.id
                // Only the target item carries the shared requester; a requester attached to two
                // nodes would be ambiguous. Others keep a stable one per id.
                val fr = if (focused) firstFocus else remember(c.id) { FocusRequester() }
                var isFocused by remember { mutableStateOf(false) }
                // Wrapped so keypad select keys also open the category, alongside the Surface's
                // own click.
                DpadKeypadSelect(onClick = { onOpen(c) }) {
                    Surface(
                        onClick = { onOpen(c) },
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(14.dp)),
                        colors = ClickableSurfaceDefaults.colors(containerColor = Color.Transparent, focusedContainerColor = Color.Transparent),
                        border = ClickableSurfaceDefaults.border(
                            focusedBorder = Border(BorderStroke(2.dp, Palette.gold), shape = RoundedCornerShape(14.dp)),
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f),
                        modifier = Modifier
                            .height(80.dp).fillMaxWidth()
                            .focusRequester(fr)
                            .onFocusChanged { st -> if (st.isFocused) { isFocused = true; nav.categoryFocus[kind] = c.id } else isFocused = false }
                            .border(
                                border = BorderStroke(if (isFocused) 2.dp else 1.dp, if (isFocused) Palette.gold else Palette.border),
                                shape = RoundedCornerShape(14.dp),
                            )
                            .background(Palette.bgAlt, RoundedCornerShape(14.dp)),
                    ) {
                        Column(Modifier.padding(12.dp).fillMaxSize(), verticalArrangement = Arrangement.Center) {
                            Text(
                                c.name,
                                color = if (isFocused) Palette.text else Palette.dim,
                                fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                            LanguageBadge(c, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
            }
        }
    }
    // Keyed on emptiness, so this runs once when categories first arrive, not on every list
    // change. Scroll first so the target item is composed and its requester attached; the short
    // delay gives the grid a frame to lay it out. requestFocus throws if no node holds the
    // requester yet, hence runCatching.
    LaunchedEffect(cats.isNotEmpty()) {
        val index = cats.indexOf(target)
        // Index 0 is already in view, and indexOf gives -1 when target is null, so both skip the
        // scroll.
        if (index > 0) grid.scrollToItem(index)
        delay(150)
        runCatching { firstFocus.requestFocus() }
    }
}

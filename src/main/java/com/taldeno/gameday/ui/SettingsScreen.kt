/*
 * Builds the TV settings screen, with a header, a left rail of categories and a right pane for the
 * selected category, plus a Leagues sub-page that shows, hides and reorders leagues.
 * SettingsScreen keeps two pieces of local state: the selected category and whether focus is
 * inside the pane. It reports category changes to SettingsNav, which decides what Back does and
 * which row a category opens on. Focus moves between the rail and the pane through FocusRequesters
 * held by SettingsUi. A request can throw while its target is not attached, so requests are
 * wrapped in runCatching and retried after a frame. LeaguesScreen groups leagues by sport through
 * LeagueGroups and passes every visibility or order change back through callbacks.
 */
package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.LeagueGroups
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SportGroup
import com.taldeno.gameday.settings.SettingsBack
import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsNav
import com.taldeno.gameday.settings.SettingsRow
import com.taldeno.gameday.settings.SettingsRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
  model: SettingsModel,
  nav: SettingsNav,
  onBack: () -> Unit,
  cr: CogReturn? = null,
) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // Keyed on nav, so the focus requesters are rebuilt only when a different nav object is passed
  // in.
  val ui = remember(nav) { SettingsUi(nav) }
  val magnifier = remember { FocusRequester() }
  // takeSearch is called only when cr is non-null, and remember keeps that first result, so
  // recomposition never calls it again.
  val landSearch = remember { cr != null && cr.takeSearch() }
  // Starts from nav.category. Later changes come from rail focus or goTo, and both also call
  // nav.show.
  var category by remember { mutableStateOf(nav.category) }
  // Set by the pane Box's onFocusChanged. hasFocus is true while any descendant of the pane holds
  // focus.
  var inPane by remember { mutableStateOf(false) }
  val proGate = rememberProGate()
  val mtOnTv = rememberMtOnTv()
  val facts =
    rememberSettingsFacts(model, mtOnTv)
  // Recomputed only when facts changes. This set limits which rows enter and landOn may focus.
  val shown = remember(facts) { SettingsRules.shown(facts) }

  // Back either returns focus to the current category or leaves settings, depending on where
  // focus is.
  BackHandler {
    when (nav.back(inPane)) {
      // runCatching is used because the rail item's requester may not be attached yet.
      SettingsBack.TO_CATEGORIES -> runCatching { ui.category(category).requestFocus() }
      SettingsBack.LEAVE -> onBack()
    }
  }

  Column(
    Modifier.fillMaxSize()
      .background(Palette.bg)
      .padding(horizontal = 48.dp, vertical = 27.dp),
  ) {
    // Settings is already open, so the cog does not navigate; it only sends focus back to the
    // current rail item.
    SettingsHeader(model, magnifier) { runCatching { ui.category(category).requestFocus() } }
    Spacer(Modifier.height(24.dp))

    Row(Modifier.weight(1f)) {
      // Left category rail.
      Column(Modifier.width(200.dp).fillMaxHeight()) {
        Text(
          "Settings",
          color = Palette.text,
          fontSize = 20.sp,
          fontWeight = FontWeight.SemiBold,
          lineHeight = 24.sp,
          modifier = Modifier.padding(start = 12.dp, bottom = 14.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
          for (cat in SettingsCategory.entries) {
            val sel = cat == category
            // Focus only selects the rail item; Right or OK enters the pane.
            val railItem =
              Modifier
                .focusRequester(ui.category(cat))
                .onFocusChanged {
                  // The category != cat check skips nav.show when focus comes back to the item
                  // that is already selected, such as after Back from the pane.
                  if (it.isFocused && category != cat) {
                    category = cat
                    nav.show(cat)
                  }
                }
                .onPreviewKeyEvent {
                  // Only a Right KeyDown is consumed. Returning true stops the default focus
                  // search, so enter alone decides where focus lands. KeyUp and all other keys
                  // pass through.
                  if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight) {
                    enter(nav, shown, ui, scope, cat)
                    true
                  } else {
                    false
                  }
                }
            CategoryItem(
              category = cat,
              current = sel,
              modifier = railItem,
              onClick = { enter(nav, shown, ui, scope, cat) },
            )
          }
        }
        // The weighted spacer pushes the label below it to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        Text(
          "Yagi TV 0.1.518",
          color = Palette.dim,
          fontSize = 12.sp,
          modifier = Modifier.padding(start = 12.dp),
        )
      }

      Spacer(Modifier.width(26.dp))

      // Right detail pane.
      Box(
        Modifier.weight(1f)
          .fillMaxHeight()
          // Tracked so Back is position-aware: from the pane it returns to the rail.
          .onFocusChanged { inPane = it.hasFocus },
        contentAlignment = Alignment.TopStart,
      ) {
        // goTo gets a setter lambda so it can change this composable's category state without
        // owning it.
        SettingsPane(
          category = category,
          m = model,
          ui = ui,
          shown = shown,
          gate = proGate,
          tv = mtOnTv,
          goTo = { goTo(nav, scope, { category = it }, ui, it) },
        )
      }
    }
  }

  // Remember where the user was across launches: persist the category whenever it changes.
  LaunchedEffect(category) {
    // Also runs on first composition, so the starting category is written back once.
    // SharedPreferences apply writes asynchronously.
    TrackPrefsStore.prefs(ctx).edit()
      .putString("settings_category", category.name)
      .apply()
  }
  LaunchedEffect(Unit) {
    // A landOn row is used only if it is shown, belongs to the current category, and is not an
    // advanced row of a closed category.
    val raw =
      nav.landOn
        ?.takeIf {
          // For example, an advanced row of the current category is dropped while
          // nav.isOpen(category) is false, and focus then falls back to the rail item.
          it in shown && it.category == category && (!it.advanced || nav.isOpen(category))
        }
    // Up to 6 frames, stopping at the first focus request that succeeds: the search button when
    // returning from search, else the landOn row, else the current category.
    repeat(6) {
      // Each try waits one frame first, so the pane has a chance to compose and attach its
      // requesters.
      withFrameNanos { }
      val target =
        when {
          landSearch -> magnifier
          // ui.row can return null, and then the current rail item is used instead.
          raw != null -> ui.row(raw) ?: ui.category(category)
          else -> ui.category(category)
        }
      // If all 6 tries fail, the loop simply ends and focus is left wherever the system placed it.
      if (runCatching { target.requestFocus() }.isSuccess) return@LaunchedEffect
    }
  }
}

// Selects [cat], shows it, and moves focus onto its rail item on the next frame.
private fun goTo(
  nav: SettingsNav,
  scope: kotlinx.coroutines.CoroutineScope,
  setCategory: (SettingsCategory) -> Unit,
  ui: SettingsUi,
  cat: SettingsCategory,
) {
  // The state is set first so the pane recomposes for cat. The coroutine waits a frame before
  // asking the rail item for focus.
  setCategory(cat)
  nav.show(cat)
  scope.launch {
    withFrameNanos { }
    runCatching { ui.category(cat).requestFocus() }
  }
}

// Moves focus into the pane at the category's entry row, waiting for it if it is not composed yet;
// does nothing when the category has no entry row.
internal fun enter(
  nav: SettingsNav,
  shown: Set<SettingsRow>,
  ui: SettingsUi,
  scope: kotlinx.coroutines.CoroutineScope,
  cat: SettingsCategory,
) {
  // entry picks the row from the shown set. A null result means there is nothing to enter, so
  // focus stays on the rail.
  val row = nav.entry(cat, shown) ?: return
  // An immediate focus is tried first. focusSoon is launched only when that fails, and how long it
  // waits is up to SettingsUi.
  if (!ui.focus(row)) scope.launch { ui.focusSoon(row) }
}

@Composable
private fun SettingsHeader(
  model: SettingsModel,
  magnifier: FocusRequester,
  onCog: () -> Unit,
) {
  TabHeader(
    modifier = Modifier.fillMaxWidth(),
    start = { HomeMark(false, { model.onSection(Section.HOME) }) },
    centre = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        SearchButton(model.onSearch, modifier = Modifier.focusRequester(magnifier))
        Spacer(Modifier.width(6.dp))
        SectionTabs(Section.HOME, model.onSection)
      }
    },
    end = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // selected is always true here because this screen is settings itself.
        SettingsCog(onCog, selected = true)
        Spacer(Modifier.width(14.dp))
        HeaderClock()
      }
    },
  )
}

@Composable
private fun CategoryItem(
  category: SettingsCategory,
  current: Boolean,
  modifier: Modifier,
  onClick: () -> Unit,
) {
  // The current category keeps a card fill and, while unfocused, a small accent bar.
  var focused by remember { mutableStateOf(false) }
  // A current, unfocused item gets the cardFocused fill and text colour. Any focused item inverts
  // to a text fill with bg content. All other items are transparent with paper72 content.
  Surface(
    onClick = onClick,
    modifier =
      modifier.fillMaxWidth().height(38.dp).onFocusChanged { focused = it.isFocused },
    shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(9.dp)),
    colors =
      ClickableSurfaceDefaults.colors(
        containerColor = if (current) Palette.cardFocused else Color.Transparent,
        contentColor = if (current) Palette.text else Palette.paper72,
        focusedContainerColor = Palette.text,
        focusedContentColor = Palette.bg,
      ),
    scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
  ) {
    Box(Modifier.fillMaxSize()) {
      // The bar is hidden while focused because the inverted focused fill already marks the item.
      if (current && !focused) {
        Box(
          Modifier.align(Alignment.CenterStart)
            .width(2.5.dp)
            .height(18.dp)
            .background(Palette.accent, RoundedCornerShape(2.dp)),
        )
      }
      Row(
        Modifier.fillMaxSize().padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Focused and current items both take the surface's content colour. Only an item that is
        // neither falls back to Palette.dim.
        val tint =
          if (focused) LocalContentColor.current else if (current) LocalContentColor.current else Palette.dim
        SettingsIconMark(category.icon(), color = tint)
        Spacer(Modifier.width(11.dp))
        Text(
          category.title,
          fontSize = 16.sp,
          fontWeight = FontWeight.Medium,
          maxLines = 1,
        )
      }
    }
  }
}

// 'N of M shown' summary for the Leagues list.
fun leaguesShown(
  all: List<League>,
  hidden: Set<League>,
): String = "${all.count { it !in hidden }} of ${all.size} shown"

// Leagues sub-page: shows or hides leagues one at a time or a whole sport at once, and changes the
// order of leagues and sports.
@Composable
fun LeaguesScreen(
  leagues: List<League>,
  hidden: Set<League>,
  onToggle: (League) -> Unit,
  onSetGroup: (List<League>, Boolean) -> Unit,
  onMove: (League, Int) -> Unit,
  onMoveGroup: (SportGroup, Int) -> Unit,
  onBack: () -> Unit,
) {
  // Attached to the first focusable row. That is the first section's All button, or the section's
  // only league when the first section is single.
  val first = remember { FocusRequester() }
  // Not remembered, so sections are rebuilt from leagues and hidden on every recomposition.
  val sections = LeagueGroups.sections(leagues, hidden)
  BackHandler(onBack = onBack)

  Column(
    Modifier.fillMaxSize()
      .background(Palette.bg)
      .padding(start = 40.dp, top = 24.dp, end = 40.dp),
  ) {
    Text("Leagues", color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    Text(
      "OK on a league shows or hides it, or a whole sport with All.  The arrows change the order of rows and filter chips.  Back to return.",
      color = Palette.dim,
      fontSize = 12.sp,
    )
    Spacer(Modifier.height(10.dp))

    LazyColumn(
      Modifier.weight(1f).fillMaxWidth(),
      contentPadding = PaddingValues(top = 6.dp, bottom = 32.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Header and All keys carry prefixes, so they cannot collide with league items, whose keys
      // are bare names.
      sections.forEachIndexed { si, sec ->
        item(key = "head:${sec.group.name}") {
          Text(
            sec.group.name,
            color = Palette.dim,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = if (si == 0) 0.dp else 8.dp),
          )
        }
        // A single section has no All row, and its league is not indented.
        if (!sec.single) {
          item(key = "all:${sec.group.name}") {
            // All counts as shown only when no league in the section is hidden. onSetGroup
            // receives !allShown: with 1 of 3 leagues hidden it sends true, and with all shown it
            // sends false.
            val allShown = sec.leagues.none { it in hidden }
            // The sport arrows are dimmed at the first and last section, not by league position.
            LeagueRow(
              text = "All",
              shown = allShown,
              indent = 0,
              modifier = if (si == 0) Modifier.focusRequester(first) else Modifier,
              onClick = { onSetGroup(sec.leagues, !allShown) },
              atTop = si == 0,
              atBottom = si == sections.lastIndex,
              onMove = { onMoveGroup(sec.group, it) },
            )
          }
        }
        items(sec.leagues, key = { it.name }) { lg ->
          val i = sec.leagues.indexOf(lg)
          LeagueRow(
            text = lg.name,
            shown = lg !in hidden,
            indent = if (sec.single) 0 else 24,
            modifier = if (si == 0 && sec.single && i == 0) Modifier.focusRequester(first) else Modifier,
            onClick = { onToggle(lg) },
            atTop = i == 0,
            atBottom = i == sec.leagues.lastIndex,
            onMove = { onMove(lg, it) },
          )
        }
      }
    }
  }

  LaunchedEffect(Unit) {
    // Waits a fixed 100 ms instead of retrying per frame. If the first row is still not attached
    // after that, runCatching drops the failure.
    delay(100)
    runCatching { first.requestFocus() }
  }
}

// A toggle button for one league (or a whole sport), followed by up/down order arrows that are
// dimmed at the ends.
@Composable
internal fun LeagueRow(
  text: String,
  shown: Boolean,
  indent: Int,
  modifier: Modifier,
  onClick: () -> Unit,
  atTop: Boolean,
  atBottom: Boolean,
  onMove: (Int) -> Unit,
) {
  Row(
    Modifier.padding(start = indent.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The width shrinks by the indent so every row ends at the same edge. For example, a league
    // under All is 360 - 24 = 336 dp wide. A hidden league is dimmed and its check is hidden.
    SettingButton(text, 360 - indent, !shown, modifier, Mark.CHECK, shown, onClick = onClick)
    // The arrows have no text, so SettingButton centres the mark. dim only lowers alpha, so a
    // dimmed arrow still calls onMove.
    SettingButton("", 52, atTop, mark = Mark.UP, onClick = { onMove(-1) })
    SettingButton("", 52, atBottom, mark = Mark.DOWN, onClick = { onMove(1) })
  }
}

@Composable
fun SettingButton(
  text: String,
  widthDp: Int,
  dim: Boolean,
  modifier: Modifier = Modifier,
  mark: Mark? = null,
  showMark: Boolean = true,
  proTag: Boolean = false,
  onClick: () -> Unit,
) {
  // widthDp is converted directly to dp, so callers size each button themselves.
  Surface(
    onClick = onClick,
    modifier = modifier.width(widthDp.dp),
    shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
    colors =
      ClickableSurfaceDefaults.colors(
        containerColor = Palette.card,
        contentColor = Palette.text,
        focusedContainerColor = Palette.text,
        focusedContentColor = Palette.bg,
      ),
    scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f),
  ) {
    // Alpha applies only to this content row, so the surface fill and focus colours stay at full
    // strength when dim is set.
    Row(
      Modifier.fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 10.dp)
        .alpha(if (dim) 0.45f else 1f),
      horizontalArrangement = if (text.isEmpty()) Arrangement.Center else Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (mark != null) {
        // The mark keeps its space even when hidden, so labels line up.
        MarkIcon(
          mark,
          size = 12.dp,
          tint = if (showMark) LocalContentColor.current else Color.Transparent,
        )
        if (text.isNotEmpty()) {
          Spacer(Modifier.width(10.dp))
        }
      }
      Text(
        text,
        modifier = if (proTag) Modifier.weight(1f) else Modifier,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
      )
      if (proTag) {
        ProTag()
      }
    }
  }
}

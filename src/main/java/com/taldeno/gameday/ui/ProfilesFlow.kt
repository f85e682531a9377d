/*
 * Runs the profile picker as a small page machine. ProfilesNav holds the current page (pick,
 * manage, or edit with an optional id), and each button replaces nav with the value its transition
 * returns. The profile list is reread from Profiles whenever nav changes, so a save or delete
 * appears as soon as the flow moves to its next page. Back steps through ProfilesNav.back until
 * that returns null, then leaves through onBack. Choosing a profile on the pick page hands its id
 * to onChoose without changing pages.
 */
package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.taldeno.gameday.profiles.ProfileRules
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.profiles.ProfilesNav

/**
 * Who's watching: pick a profile, manage the list, add or edit one. [fromSettings] hides Sign out (Settings has
 * its own). Back goes where [ProfilesNav.back] says, and leaves the flow through [onBack].
 */
@Composable
fun ProfilesFlow(
    start: ProfilesNav.Page,
    fromSettings: Boolean,
    onChoose: (Int) -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // This is keyed by start, so a new starting page from the caller throws away the current
    // navigation and begins again.
    var nav by remember(start) { mutableStateOf(ProfilesNav(start)) }
    // This is keyed by nav, so every page change rereads the list; that is how edits show up once
    // nav.saved moves off the edit page.
    val list = remember(nav) { Profiles.space(context).list }
    // The let block returns Unit, so the elvis runs onBack only when back() itself returns null.
    BackHandler { nav.back()?.let { nav = it } ?: onBack() }
    // Each page opens with focus on its first control: the first profile, or the name box.
    val first = remember { FocusRequester() }
    // This is keyed by page, so the request repeats on each page change. requestSoon retries
    // because the new page's first control may not be attached yet.
    LaunchedEffect(nav.page) { requestSoon(first) }
    Column(
        Modifier.fillMaxSize().background(Palette.bg).padding(64.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (val page = nav.page) {
            ProfilesNav.Page.Pick, ProfilesNav.Page.Manage -> {
                val manage = page == ProfilesNav.Page.Manage
                Text(if (manage) "Manage profiles" else "Who's watching?", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Palette.text)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Only the first profile button gets the requester; with an empty list no
                    // control on these pages holds it, and requestSoon gives up after its retries.
                    for ((i, p) in list.profiles.withIndex()) Button(
                        onClick = { if (manage) nav = nav.edit(p.id) else onChoose(p.id) },
                        modifier = if (i == 0) Modifier.focusRequester(first) else Modifier,
                    ) {
                        ProfileAvatar(p.avatar, 28.dp)
                        Text("  " + p.name)
                    }
                    // Add profile appears only on the manage page and only when the list reports
                    // canAdd.
                    if (manage && list.canAdd) Button(onClick = { nav = nav.add() }) { Text("Add profile") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    if (!manage) Button(onClick = { nav = nav.manage() }) { Text("Manage profiles") }
                    // Sign out appears only on the pick page and only when the flow was not opened
                    // from Settings.
                    if (!fromSettings && !manage) Button(onClick = onSignOut) { Text("Sign out") }
                }
            }
            is ProfilesNav.Page.Edit -> {
                // A null page id means adding a new profile, so editing is null and the page shows
                // the Add layout.
                val editing = page.id?.let { list.get(it) }
                // This is keyed by page, so opening another profile resets the box to its saved
                // name, while typing on one page keeps the text.
                var name by remember(page) { mutableStateOf(editing?.name.orEmpty()) }
                // A new profile gets ProfileRules.freeAvatar for the current list; this page
                // offers no way to choose the avatar.
                val avatar = editing?.avatar ?: ProfileRules.freeAvatar(list)
                // This is recomputed on every recomposition, so each keystroke rechecks the name
                // against the list and the page's id.
                val problem = ProfileRules.nameProblem(name, list, page.id)
                Text(if (editing == null) "Add profile" else "Edit profile", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Palette.text)
                ProfileAvatar(avatar, 64.dp)
                TvTextBox(name, { name = it }, Modifier.width(420.dp), placeholder = "Name", focusRequester = first)
                // The message is hidden while the box is empty, but Save checks problem whatever
                // is displayed.
                if (problem != null && name.isNotEmpty()) Text(problem, color = Palette.dim)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Button(onClick = {
                        if (problem == null) {
                            // When adding, Profiles.add may give null, and nav.saved then receives
                            // null. When editing, the existing id is kept and passed on after
                            // Profiles.edit.
                            val id = if (editing == null) Profiles.add(context, name, avatar)?.id
                            else editing.id.also { Profiles.edit(context, it, name, avatar) }
                            nav = nav.saved(id)
                        }
                    }) { Text("Save") }
                    // Delete is offered only for an existing profile and never when it is the last
                    // one. The third argument tells Profiles.delete whether the active profile is
                    // being removed, and the page moves on only when delete returns true.
                    if (editing != null && list.size > 1) Button(onClick = {
                        if (Profiles.delete(context, editing.id, editing.id == Profiles.activeId.value)) nav = nav.saved(null)
                    }) { Text("Delete") }
                }
            }
        }
    }
}

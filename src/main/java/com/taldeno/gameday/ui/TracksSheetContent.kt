/*
 * Renders the subtitles-and-audio sheet as a card with a title, a note about remembering the
 * choice, two equal columns of options and a footer hint. The left column lists Off, the embedded
 * subtitle tracks, extra lines and a loaded own-subtitle row, then an optional add-from-phone row
 * and a cannot-translate block. The right column lists audio tracks. Clicks are routed to the
 * onText and onAudio callbacks or to handlers on the extras and own-sheet objects. The single
 * FocusRequester `first` is attached to one row chosen by state, so the caller can request focus
 * once the sheet is composed.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.tracks.TrackInfo

/** Body of the tracks sheet: subtitle choices on the left, audio tracks on the right. */
private class TracksSheetContent(
    private val heading: String,
    private val listed: Boolean,
    private val subOn: TrackInfo?,
    private val extraOn: Boolean,
    private val toSwitch: Boolean,
    private val onText: (TrackInfo?) -> Unit,
    private val subs: List<TrackInfo>,
    private val subLabels: List<String>,
    private val lines: List<SheetExtra>,
    private val own: OwnSheet?,
    private val cant: SheetCant?,
    private val first: FocusRequester,
    private val sounds: List<TrackInfo>,
    private val soundLabels: List<String>,
    private val onAudio: (TrackInfo) -> Unit
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Padding comes before width, so the content area is 720dp and the card is 776dp overall.
        // After the 24dp gap, each weighted column gets (720 − 24) / 2 = 348dp.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Palette.card)
                .padding(28.dp)
                .width(720.dp)
        ) {
            Text(
                "Subtitles & audio", color = Palette.text,
                fontSize = 22.sp, fontWeight = FontWeight.Bold
            )
            Text(
                "$heading will remember what you pick.",
                color = Palette.dim, fontSize = 14.sp
            )
            Spacer(Modifier.height(16.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(Modifier.weight(1f)) {
                    SheetHeading("Subtitles")
                    // When `listed` is false, the whole list is skipped, including Off, the extra
                    // lines and the own-subtitle row. Initial focus then falls to the first audio
                    // row, or to the add row if there is no audio.
                    if (!listed) {
                        Text(
                            "This file has no subtitles",
                            color = Palette.text, fontSize = 15.sp,
                            modifier = Modifier.padding(top = 10.dp)
                        )
                    } else LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.heightIn(max = 360.dp)
                    ) {
                        item {
                            // Off is shown selected only when no track is chosen and no extra line
                            // is active. It takes focus whenever `subOn` is null outside switch
                            // mode.
                            SheetOption(
                                "Off", subOn == null && !extraOn, true,
                                if (subOn == null && !toSwitch) Modifier.focusRequester(first) else Modifier,
                                onClick = { onText(null) }
                            )
                        }
                        // `subLabels` is read by the same index as `subs`, so it must be at least
                        // as long, or this throws. A track loses its selected mark while `extraOn`
                        // is set, even if it equals `subOn`.
                        itemsIndexed(subs) { index, track ->
                            SheetOption(
                                subLabels[index], !extraOn && track == subOn, true,
                                if (track == subOn && !toSwitch) Modifier.focusRequester(first) else Modifier,
                                onClick = { onText(track) }
                            )
                        }
                        // In switch mode, focus goes to the selected extra line instead of the Off
                        // or track rows. Each line carries its own note and its own click handler
                        // object.
                        items(lines) { line ->
                            SheetOption(
                                line.label, line.selected, true,
                                if (toSwitch && line.selected) Modifier.focusRequester(first) else Modifier,
                                line.note,
                                onClick = SheetExtraPick(line)
                            )
                        }
                        // The own-subtitle row appears only when a sheet is present and has
                        // something showing. It is always drawn selected, and clicking it calls
                        // `onRemove`.
                        own?.let { sheet ->
                            sheet.showing?.let { showing ->
                                item {
                                    SheetOption(
                                        showing.name, true, true, Modifier,
                                        onClick = { sheet.onRemove() }
                                    )
                                }
                            }
                        }
                    }
                    // Focus lands here only when nothing else in the sheet can take it
                    own?.onAdd?.let { add ->
                        Spacer(Modifier.height(10.dp))
                        // This row never shows as selected. It requests focus only when there are
                        // no subtitles, no audio tracks and switch mode is off.
                        SheetOption(
                            "Add subtitles from your phone", false, true,
                            if (!listed && sounds.isEmpty() && !toSwitch) Modifier.focusRequester(first) else Modifier,
                            "Phone Buddy  ·  a .srt, .vtt, .ass or .sub file",
                            onClick = { add() }
                        )
                    }
                    // In switch mode, the switch control inside this block receives the focus
                    // requester.
                    cant?.let { TranslateCantBlock(it, modifier = Modifier.padding(top = 10.dp), switchModifier = if (toSwitch) Modifier.focusRequester(first) else Modifier) }
                }

                Column(Modifier.weight(1f)) {
                    SheetHeading("Audio")
                    // Both lists cap at 360dp high and scroll within that limit when they have
                    // more rows.
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.heightIn(max = 360.dp)
                    ) {
                        // Selection here comes from each track's own `selected` flag rather than
                        // from a passed-in choice. `soundLabels` must match `sounds` by index.
                        itemsIndexed(sounds) { index, track ->
                            SheetOption(
                                soundLabels[index], track.selected, true,
                                if (index == 0 && !listed && !toSwitch) Modifier.focusRequester(first) else Modifier,
                                onClick = { onAudio(track) }
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // This fixed footer points to the global defaults screen. It sits below both columns
            // regardless of their contents.
            Text(
                "Settings › Subtitles & audio sets what every title starts with.",
                color = Palette.dim, fontSize = 13.sp
            )
        }
    }
}

package com.taldeno.gameday.ui

import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.ui.PlayerView
import androidx.tv.material3.ListItem
import androidx.tv.material3.Text
import com.taldeno.gameday.tracks.TrackInfo
import com.taldeno.gameday.tracks.TrackKind
import com.taldeno.gameday.tracks.TrackLabels
import kotlinx.coroutines.delay

// splits the audio and text tracks into (audio, text); other track types are skipped
fun Tracks.infos(): Pair<List<TrackInfo>, List<TrackInfo>> {
  val audio = mutableListOf<TrackInfo>()
  val text = mutableListOf<TrackInfo>()
  for ((groupIdx, group) in groups.withIndex()) {
    val kind = when (group.type) {
      C.TRACK_TYPE_AUDIO -> TrackKind.AUDIO
      C.TRACK_TYPE_TEXT -> TrackKind.TEXT
      else -> continue
    }
    for (index in 0 until group.length) {
      val format = group.getTrackFormat(index)
      // The group and track indexes are stored so a later selection can point back at this exact
      // track.
      val info = format.info(kind, groupIdx, index, group.isTrackSelected(index), group.isTrackSupported(index))
      if (kind == TrackKind.AUDIO) audio += info else text += info
    }
  }
  return audio to text
}

private fun Format.info(
  kind: TrackKind, group: Int, index: Int, selected: Boolean, supported: Boolean,
): TrackInfo {
  // subtitles parsed during extraction arrive as media3 cues; their codecs string keeps the
  // original format, so prefer it there
  val codec = codecs?.takeIf { sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES } ?: sampleMimeType
  return TrackInfo(
    kind = kind,
    group = group,
    index = index,
    language = language,
    label = label,
    forcedFlag = selectionFlags and C.SELECTION_FLAG_FORCED != 0,
    isDefault = selectionFlags and C.SELECTION_FLAG_DEFAULT != 0,
    sdhRole = roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND != 0,
    commentaryRole = roleFlags and C.ROLE_FLAG_COMMENTARY != 0,
    descriptionRole = roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0,
    channels = channelCount.coerceAtLeast(0),
    mime = codec,
    // captions carried inside the video stream
    closedCaptions = codec == MimeTypes.APPLICATION_CEA608 || codec == MimeTypes.APPLICATION_CEA708 ||
      codec == MimeTypes.APPLICATION_MP4CEA608,
    selected = selected,
    supported = supported,
    id = id,
  )
}

/**
 * Remembers the live caption state, applies the saved track preferences to [player] and
 * listens to it while composed; every new [key] starts a new stream.
 */
@Composable
fun rememberLiveCaptions(player: Player, key: Any?): LiveCaptionState {
  val context = LocalContext.current
  // The preferences are read once, when the state is first remembered. Later changes to the store
  // do not reach this state object.
  val state = remember { LiveCaptionState(TrackPrefsStore.prefs(context)) }
  DisposableEffect(player) {
    // The saved preferences are applied again whenever a different player is passed in. The
    // existing parameters are used as the base.
    player.trackSelectionParameters =
      TrackParams.live(player.trackSelectionParameters, TrackPrefsStore.load(context))
    val listener = LiveCaptionListener(state)
    player.addListener(listener)
    // Removing the listener stops a replaced or discarded player from updating this state.
    onDispose { player.removeListener(listener) }
  }
  // This also runs on the first composition, so the initial stream is started through newStream as
  // well.
  LaunchedEffect(key) { state.newStream() }
  return state
}

/** The menu row showing whether captions are on; [onToggle] flips them. */
@Composable
fun CaptionsItem(on: Boolean, onToggle: () -> Unit) {
  ListItem(
    selected = false,
    onClick = onToggle,
    headlineContent = {
      Text(text = "Captions:  ${if (on) "On" else "Off"}", fontSize = 14.sp)
    },
    supportingContent = {
      Text(
        "This channel has captions  ·  OK turns them ${if (on) "off" else "on"} for every channel",
        color = Palette.dim, fontSize = 11.sp, maxLines = 1,
      )
    },
    leadingContent = {
      Text("CC", fontSize = 11.sp, color = Palette.dim)
    },
  )
}

/** Shows or hides the subtitle view; a hidden view keeps its place in the layout. */
fun PlayerView.showCaptions(on: Boolean) {
  subtitleView?.visibility = if (on) View.VISIBLE else View.INVISIBLE
}

/**
 * Track picker dialog: caption choices on the left, audio tracks on the right. Only supported
 * tracks are listed.
 */
@Composable
fun TracksSheet(
  heading: String,
  text: List<TrackInfo>,
  audio: List<TrackInfo>,
  onText: (TrackInfo) -> Unit,
  onAudio: (TrackInfo) -> Unit,
  onDismiss: () -> Unit,
  extra: List<SheetExtra> = emptyList(),
  cant: SheetCant? = null,
  sheet: OwnSheet? = null,
) {
  val first = remember { FocusRequester() }
  val switchRow = cant?.onSwitch != null
  val textTracks = text.filter { it.supported }
  val audioTracks = audio.filter { it.supported }
  // Labels are indexed in step with textTracks, so both must come from the same filtered list;
  // they are recomputed only when that list changes.
  val textLabels = remember(textTracks) { TrackLabels.labels(textTracks) }
  val audioLabels = remember(audioTracks) { TrackLabels.labels(audioTracks) }
  // Sheet lines come first, then the extra lines. The index i below counts across both.
  val lines = (sheet?.lines.orEmpty()) + extra
  // a selected extra line takes precedence over the selected caption track
  val anySelected = lines.any { it.selected }
  // When any extra line is selected, no caption track shows as selected, even if the player still
  // reports one.
  val builtInSelected = if (anySelected) null else textTracks.firstOrNull { it.selected }
  // Only sheet lines count here, not extra lines, so extras alone with no supported caption tracks
  // do not bring up the caption side.
  val anyText = textTracks.isNotEmpty() || !sheet?.lines.isNullOrEmpty()
  Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    // The platform default width is turned off above, so the width is set here to 90% of the
    // window.
    Column(Modifier.fillMaxWidth(0.9f).padding(16.dp)) {
      Text(heading, fontSize = 16.sp)
      // This note appears when a sheet is given but has no lines. Any extra lines are still listed
      // below it.
      if (sheet != null && sheet.lines.isNullOrEmpty()) {
        Text("No caption lines available", fontSize = 11.sp, color = Palette.dim)
      }
      Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        // the caption side only exists when there is something to show; otherwise audio gets the whole sheet
        if (anyText) {
          LazyColumn(Modifier.weight(1f)) {
            // the direct-stream switch row, above the lines it addresses
            if (switchRow) item {
              ListItem(
                selected = false,
                onClick = { cant?.onSwitch?.invoke() },
                headlineContent = { Text("Switch stream", fontSize = 12.sp) },
                modifier = Modifier.focusRequester(first),
              )
            }
            itemsIndexed(lines) { i, line ->
              ListItem(
                selected = line.selected,
                onClick = { line.onPick?.invoke() },
                headlineContent = { Text(line.label, fontSize = 12.sp) },
                modifier = if (!switchRow && i == 0) Modifier.focusRequester(first) else Modifier,
              )
            }
            itemsIndexed(textTracks) { i, track ->
              ListItem(
                selected = track == builtInSelected,
                onClick = { onText(track) },
                headlineContent = {
                  Text(
                    textLabels[i],
                    fontSize = 12.sp,
                    color = if (anySelected) Palette.dim else Color.Unspecified,
                  )
                },
                modifier = if (!switchRow && lines.isEmpty() && i == 0) Modifier.focusRequester(first) else Modifier,
              )
            }
          }
        }
        LazyColumn(Modifier.weight(1f)) {
          itemsIndexed(audioTracks) { i, track ->
            ListItem(
              selected = track.selected,
              onClick = { onAudio(track) },
              headlineContent = { Text(audioLabels[i], fontSize = 12.sp) },
              modifier = if (!anyText && i == 0) Modifier.focusRequester(first) else Modifier,
            )
          }
        }
      }
    }
  }
  // The short delay gives the dialog time to compose before focus is requested on the first row.
  LaunchedEffect(Unit) {
    delay(100)
    // the requester may not be attached to anything
    runCatching { first.requestFocus() }
  }
}

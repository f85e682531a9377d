package com.taldeno.gameday.ui

import com.taldeno.gameday.Spoilers
import com.taldeno.gameday.data.VersionPrefs
import com.taldeno.gameday.diag.SendStatus
import com.taldeno.gameday.home.StartOn
import com.taldeno.gameday.hopper.NudgeMode
import com.taldeno.gameday.hopper.TickerMode
import com.taldeno.gameday.remote.PhoneHopperLink

/**
 * Everything the settings screen needs, resolved to strings/flags at the callsite.
 */
class SettingsModel(
  val onSection: (Section) -> Unit,
  val onSearch: () -> Unit,
  val account: String,
  val startOn: StartOn,
  val onCycleStartOn: () -> Unit,
  val historyCount: Int = 0,
  val onClearHistory: () -> Unit = {},
  val feedHidden: Int = 0,
  val onResetFeed: () -> Unit = {},
  val onSwitchProfile: () -> Unit = {},
  val onManageProfiles: () -> Unit = {},
  val spoilers: Spoilers,
  val onCycleSpoilers: () -> Unit,
  val teams: Int,
  val onPickTeams: () -> Unit,
  val leaguesShown: String,
  val onLeagues: () -> Unit,
  val f1Driver: String?,
  val onF1Driver: () -> Unit,
  val hopperSlots: String,
  val onHopperSlots: () -> Unit,
  val nudgeMode: NudgeMode,
  val onCycleNudges: () -> Unit,
  val tickerMode: TickerMode,
  val onCycleTicker: () -> Unit,
  val ordered: Boolean,
  val onToggleOrder: () -> Unit,
  val countries: String?,
  val onCountries: () -> Unit,
  val localChannels: String?,
  val onLocalChannels: () -> Unit,
  val channelNames: String,
  val onChannelNames: () -> Unit,
  val hiddenGroups: Int,
  val onShowGroups: () -> Unit,
  val allLanguages: Boolean,
  val onToggleLanguages: () -> Unit,
  val versionPrefs: VersionPrefs,
  val onVersionPrefs: (VersionPrefs) -> Unit,
  val phone: PhoneHopperLink,
  val onDisconnect: () -> Unit,
  val onShowMeHow: () -> Unit,
  val guideOpen: Boolean,
  val onSignOut: () -> Unit,
  val onRestartApp: () -> Unit,
  val playerIdentity: String,
  val onPlayerIdentity: () -> String,
  val howTos: String,
  val onHowTos: () -> Unit,
  val sendLogs: SendStatus,
  val onSendLogs: () -> Unit,
  val channelsAgo: String,
  val moviesAgo: String,
  val showsAgo: String,
  val overnight: String,
  val refreshing: Boolean,
  val onRefresh: () -> Unit,
)

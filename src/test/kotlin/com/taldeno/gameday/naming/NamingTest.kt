/*
 * Checks naming-profile detection, profile switching and channel-key folding. ProfileDetector
 * picks a NamingProfile from group titles and sample channels. ProfileStore.next is a pure step
 * over State(active, pending): a profile that differs from the active one is only held as pending
 * until it is seen again at least MIN_APART_MS after that first sighting.
 */
package com.taldeno.gameday.naming

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class NamingTest {
    private val today = LocalDate.parse("2026-03-01")

    @Test fun pipePrefixedGroupsAreTheBuiltInProfile() {
        // Group titles in the "XX| " form with a matching sample give RICK, whose signature is
        // empty. With allowRick false, the same groups give a FALLBACK kind instead.
        val rick = ProfileDetector.detect(listOf("US| NEWS", "UK| SPORTS"), listOf(ProfileDetector.Sample("US: CNN", "US| NEWS")), today)
        assertEquals(NamingProfile.RICK, rick)
        assertEquals("", rick.signature)
        assertEquals(NamingProfile.Kind.FALLBACK, ProfileDetector.detect(listOf("US| NEWS"), emptyList(), today, allowRick = false).kind)
    }

    @Test fun aNewProfileIsAdoptedOnlyWhenSeenAgainLater() {
        val other = NamingProfile.RICK.groupsOnly()
        assertNotEquals(NamingProfile.RICK.signature, other.signature)
        // From an empty state, the first profile seen becomes active at once.
        var s = ProfileStore.next(ProfileStore.State(null, null), NamingProfile.RICK, 0)
        assertEquals(NamingProfile.RICK, s.active)
        // A differing profile at 1,000 ms only becomes pending, and seeing it again at 2,000 ms
        // leaves the state equal. Only a sighting at 1,000 + MIN_APART_MS adopts it, and seeing
        // the active profile again clears the pending one.
        s = ProfileStore.next(s, other, 1_000)
        assertEquals(NamingProfile.RICK, s.active)
        assertEquals(s, ProfileStore.next(s, other, 2_000))
        assertEquals(other, ProfileStore.next(s, other, 1_000 + ProfileStore.MIN_APART_MS).active)
        assertEquals(null, ProfileStore.next(s, NamingProfile.RICK, 5_000).pending)
    }

    @Test fun channelKeysFoldTrailingFeeds() {
        // The trailing "West" is dropped from the spaced key and kept in the west flag, so both
        // feeds share one key.
        val west = ChannelKeys.key("FOX West", "US")
        assertEquals("fox" to true, west.spaced to west.west)
        // A plain channel name does not parse as an event.
        assertEquals(false, EventStyles.parse("Fox News").event)
    }
}

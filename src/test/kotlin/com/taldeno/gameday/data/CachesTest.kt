/*
 * Saves a two-channel list with its category names into a temporary folder and checks that
 * AllChannelsCache.load, loadCategories and savedAt read it back. Before any save, load gives null
 * and savedAt gives 0.
 */
package com.taldeno.gameday.data

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The whole-list channel cache read back after a save. */
class CachesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun allChannelsRoundTrip() {
        val dir = tmp.root
        assertEquals(null, AllChannelsCache.load(dir))
        assertEquals(0L, AllChannelsCache.savedAt(dir))
        val channels = listOf(LiveChannel(10, "Sky", "1", "http://i/sky.png", true, 3, "sky.uk"), LiveChannel(11, "BT", "2", null))
        // The tab inside the second category name comes back as a space, so stored names never
        // keep a tab; the pipe in the first name survives unchanged.
        AllChannelsCache.save(dir, channels, mapOf("1" to "UK | SPORTS", "2" to "News\tHD"))
        val (back, cats) = AllChannelsCache.load(dir)!!
        assertEquals(listOf(10L, 11L), back.map { it.id })
        assertEquals(listOf("1", "2"), back.map { it.categoryId })
        assertEquals("http://i/sky.png", back[0].icon)
        assertEquals(mapOf("1" to "UK | SPORTS", "2" to "News HD"), cats)
        assertEquals(cats, AllChannelsCache.loadCategories(dir))
        assertEquals(true, AllChannelsCache.savedAt(dir) > 0)
    }
}

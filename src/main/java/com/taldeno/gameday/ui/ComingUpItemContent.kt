/*
 * Renders one entry of the coming-up lazy row by index. It reads the item from items, converts its
 * time into zone, and picks a HomeCard by the item's kind. Team games get a card whose click runs
 * ComingUpPlayAction and whose body is ComingUpTeamCard. Wall days get ComingUpRemindAction and
 * ComingUpWallCard. Both cards use the same focus key scheme and size, and the click handler is
 * kept across recompositions until actions or the item change. Composition can skip the body when
 * neither the scope nor the index changed.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldeno.gameday.home.ComingItem
import java.time.ZoneId
import kotlin.jvm.internal.Lambda

// Item content of the "coming up" row: a reminder card for wall days, a play card for team games.
class ComingUpItemContent(
    internal val items: List<*>,
    internal val zone: ZoneId,
    internal val focusKey: (String) -> Modifier,
    internal val actions: HomeActions
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var i2 = changed
        // Unless the caller already settled it, marks the scope as changed (4) or unchanged (2)
        // for this pass.
        if ((changed and 6) == 0) {
            i2 = i2 or (if (composer.changed(scope)) 4 else 2)
        }
        // Does the same for the index, with 32 for changed and 16 for unchanged.
        if ((changed and 48) == 0) {
            i2 = i2 or (if (composer.changed(i)) 32 else 16)
        }
        // Runs the body unless both arguments are marked unchanged and the composer allows
        // skipping; otherwise skipToGroupEnd below keeps the previous output.
        if ((i2 and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, i2, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            // The cast throws if the list holds anything but a ComingItem, and i must be a valid
            // index of items.
            val item = items[i] as ComingItem
            composer.startReplaceGroup(2122952239)
            // Computed once before the kind check and handed to whichever card body is built.
            val atZ = item.at.atZone(zone)
            if (item is ComingItem.TeamGame) {
                composer.startReplaceGroup(2008164802)
                // An item key "g1" gives the focus key "up:g1". Wall days use the same prefix, so
                // keys of both kinds share one namespace.
                val modifierFocusKey = focusKey("up:" + item.key)
                val width = 270.dp
                val height = 70.dp
                composer.startReplaceGroup(2008166475)
                val homeActions = actions
                // The stored handler is rebuilt only when actions or the item instance changed, or
                // when nothing is stored yet; otherwise HomeCard receives the same instance as
                // before.
                val invalid = composer.changed(homeActions) or composer.changedInstance(item)
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered = ComingUpPlayAction(homeActions, item)
                    composer.updateRememberedValue(remembered)
                }
                val onClick = remembered as () -> Unit
                composer.endReplaceGroup()
                // Builds a 270 by 70 dp card with the remembered click handler. The team body is
                // wrapped by rememberComposableLambda so it persists across recompositions.
                HomeCard(modifierFocusKey, width, height, onClick, null,
                    rememberComposableLambda(1468207921, true, ComingUpTeamCard(item, atZ), composer, 54) as Function3<BoxScope, Composer, Int, Unit>,
                    composer, 197040, 16)
                composer.endReplaceGroup()
            } else if (item is ComingItem.WallDay) {
                composer.startReplaceGroup(2008147828)
                val modifierFocusKey2 = focusKey("up:" + item.key)
                val width2 = 270.dp
                val height2 = 70.dp
                composer.startReplaceGroup(2008149369)
                val homeActions2 = actions
                val invalid2 = composer.changed(homeActions2) or composer.changedInstance(item)
                var remembered2 = composer.rememberedValue()
                if (invalid2 || remembered2 === Composer.Empty) {
                    remembered2 = ComingUpRemindAction(homeActions2, item)
                    composer.updateRememberedValue(remembered2)
                }
                val onClick2 = remembered2 as () -> Unit
                composer.endReplaceGroup()
                HomeCard(modifierFocusKey2, width2, height2, onClick2, null,
                    rememberComposableLambda(-232640824, true, ComingUpWallCard(atZ, item, zone), composer, 54) as Function3<BoxScope, Composer, Int, Unit>,
                    composer, 197040, 16)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(2008146406)
                composer.endReplaceGroup()
                // Any other ComingItem kind stops composition. Its group is opened and closed
                // first so group starts and ends stay paired.
                throw NoWhenBranchMatchedException()
            }
            // Closes the group opened before the kind check.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}

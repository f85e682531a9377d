/*
 * Composes one item of a lazy feed strip by building two layout nodes directly on the composer: a
 * column that holds a section label, and below the label a box that holds the feed tile. The
 * invoke method first folds the change state of the scope and the index into a dirty mask. It
 * skips the whole group when the composer allows it. Otherwise it reads the feed at index from
 * items and compares its section with the section of the previous feed. Each node is created on
 * first insert and reused afterwards. The markers, nodes and groups opened on the way down are
 * closed in exact reverse order at the end.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.TextKt
import com.taldeno.gameday.sports.f1.Driver
import com.taldeno.gameday.sports.f1.Feed
import com.taldeno.gameday.sports.f1.PitWall
import kotlin.jvm.internal.Intrinsics

/**
 * Item content of the feed strip: a section label (shown only where the section changes)
 * above each feed tile. The selected tile is scaled up and ringed, and the feed that is
 * playing gets a live dot in its top end corner.
 */
class FeedStripItemContent(
    private val items: List<Feed>,
    private val selected: Int,
    private val wall: PitWall,
    private val playing: Long?,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
        override fun invoke(
            scope: LazyItemScope,
            index: Int,
            composer: Composer,
            changed: Int,
        ) {
            ComposerKt.sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
            // dirty starts from the caller's change bits. Bits 1 to 2 hold the scope's state and
            // bits 4 to 5 hold the index's state, and the composer is asked about a slot only when
            // the caller left that slot at zero.
            var dirty = changed
            if ((changed and 6) == 0) {
                dirty =
                    changed or
                        // 4 marks the scope as changed and 2 marks it as unchanged.
                        if (composer.changed(scope)) 4 else 2
            }
            if ((changed and 0x30) == 0) {
                dirty =
                    dirty or
                        // 32 marks the index as changed and 16 marks it as unchanged. The
                        // constructor values items, selected, wall and playing take no part in
                        // this mask.
                        if (composer.changed(index)) 32 else 16
            }
            // Mask 0x93 keeps bits 0, 1, 4 and 7, and 146 needs bits 1, 4 and 7 set with bit 0
            // clear. So the item is skipped only when the scope and index are both unchanged and
            // the caller set bit 7. Example: changed 0 with scope and index unchanged gives dirty
            // 18, and 18 and 0x93 is 18, not 146, so the item is composed.
            if ((dirty and 0x93) == 146 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
                }
                // Throws on an index outside items; the label lookup below reads index - 1 from
                // items as well.
                val f = items[index]
                // This replace group is closed by the endReplaceGroup near the end of the method,
                // after both nodes.
                composer.startReplaceGroup(-46328824)
                val shape = RoundedCornerShapeKt.RoundedCornerShape(8.dp)
                // isSelected drives the scale, background, border width and border colour of the
                // tile.
                val isSelected = index == selected
                ComposerKt.sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
                val modifier = Modifier
                val measurePolicy =
                    ColumnKt.columnMeasurePolicy(
                        Arrangement.Top,
                        Alignment.Start,
                        composer,
                        0,
                    )
                ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val localMap = composer.currentCompositionLocalMap
                val materialized = ComposedModifierKt.materializeModifier(composer, modifier)
                val factory = ComposeUiNode.Constructor
                ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                // The node is built straight on the composer, so its applier must be an Applier;
                // otherwise invalidApplier is called before any node is touched.
                if (!(composer.applier is Applier<*>)) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                // While inserting, a new node is created from the ComposeUiNode constructor; on
                // recomposition the node already in the slot table is reused.
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                val columnUpdater = Updater.constructor_impl(composer)
                val columnNode = columnUpdater
                val setPolicy = ComposeUiNode.SetMeasurePolicy
                // The measure policy, composition locals and key hash are each remembered on the
                // node and applied only on insert or when the new value differs from the
                // remembered one.
                if (columnNode.inserting || !Intrinsics.areEqual(columnNode.rememberedValue(), measurePolicy)) {
                    columnNode.updateRememberedValue(measurePolicy)
                    columnNode.apply(measurePolicy, setPolicy)
                }
                val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                if (columnNode.inserting || !Intrinsics.areEqual(columnNode.rememberedValue(), localMap)) {
                    columnNode.updateRememberedValue(localMap)
                    columnNode.apply(localMap, setLocals)
                }
                val setHash = ComposeUiNode.SetCompositeKeyHash
                if (columnNode.inserting || !Intrinsics.areEqual(columnNode.rememberedValue(), compositeKeyHash)) {
                    columnNode.updateRememberedValue(compositeKeyHash)
                    columnNode.apply(compositeKeyHash, setHash)
                }
                val setModifier = ComposeUiNode.SetModifier
                // The materialized modifier is passed to set_impl_2 on every pass, unlike the
                // three values above, which are compared first.
                Updater.set_impl_2(columnNode, materialized, setModifier)
                ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
                // The section label is left blank while it repeats the previous feed's section.
                val section = sectionOf(f)
                // The label is compared with the previous feed in items, the list the strip
                // shows; the first feed always shows its section.
                val label =
                    if (index != 0 && sectionOf(items[index - 1]) == section) "" else section
                val labelSize = 10.sp
                val bold = FontWeight.Bold
                // The label is drawn at 10 sp bold in Palette.accent. Text is called even for a
                // blank label, so every item's column has the same children.
                TextKt.Text__4IGK_g(label, null, Palette.accent, labelSize, null, bold, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 200064, 3072, 122834)
                // Driver feeds get a 104 dp tile and other feeds get a 150 dp tile, both 48 dp
                // high. The 1.06 scale draws the selected tile larger without changing its
                // laid-out size, so 150 dp shows as about 159 dp while its neighbours keep their
                // places.
                val tileModifier =
                    Modifier
                        .width((if (f.driver != null) 104 else 150).dp)
                        .height(48.dp)
                        .scale(if (isSelected) 1.06f else 1.0f)
                // Clipping comes after the scale and before the background, so the fill takes the
                // 8 dp rounded shape; the border reuses that same shape.
                val clipped = tileModifier.clip(shape)
                // An unselected tile gets a 0 dp transparent border, so only the selected tile
                // shows the 3 dp Palette.focusRing ring.
                val framed =
                    clipped
                        .background(if (isSelected) Palette.cardFocused else Palette.card)
                        .border(
                            if (isSelected) 3.dp else 0.dp,
                            if (isSelected) Palette.focusRing else Color.Transparent,
                            shape,
                        )
                ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
                // Box content is aligned to the top start corner, and minimum constraints are not
                // passed on to the children.
                val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val boxKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val boxLocalMap = composer.currentCompositionLocalMap
                val boxMaterialized = ComposedModifierKt.materializeModifier(composer, framed)
                val boxFactory = ComposeUiNode.Constructor
                ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                if (!(composer.applier is Applier<*>)) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(boxFactory)
                } else {
                    composer.useNode()
                }
                // The box node gets the same insert-or-compare updates as the column node above.
                val boxNode = Updater.constructor_impl(composer)
                val setBoxPolicy = ComposeUiNode.SetMeasurePolicy
                if (boxNode.inserting || !Intrinsics.areEqual(boxNode.rememberedValue(), boxPolicy)) {
                    boxNode.updateRememberedValue(boxPolicy)
                    boxNode.apply(boxPolicy, setBoxPolicy)
                }
                val setBoxLocals = ComposeUiNode.SetResolvedCompositionLocals
                if (boxNode.inserting || !Intrinsics.areEqual(boxNode.rememberedValue(), boxLocalMap)) {
                    boxNode.updateRememberedValue(boxLocalMap)
                    boxNode.apply(boxLocalMap, setBoxLocals)
                }
                val setBoxHash = ComposeUiNode.SetCompositeKeyHash
                if (boxNode.inserting || !Intrinsics.areEqual(boxNode.rememberedValue(), boxKeyHash)) {
                    boxNode.updateRememberedValue(boxKeyHash)
                    boxNode.apply(boxKeyHash, setBoxHash)
                }
                val setBoxModifier = ComposeUiNode.SetModifier
                Updater.set_impl_2(boxNode, boxMaterialized, setBoxModifier)
                ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
                // BoxScopeInstance supplies the align modifier used for the live dot below.
                val boxScope: BoxScope = BoxScopeInstance
                val driver: Driver? = f.driver
                // The face gets teamColor of the driver's team, or teamColor of null for a feed
                // with no driver.
                PitWallScreenKt.`_access$FeedFace_iJQMabo`(f, teamColor(driver?.team), false, composer, 384)
                // The live dot has its own replace group, so adding or removing it leaves the
                // surrounding group structure the same.
                composer.startReplaceGroup(-267777762)
                val id = f.channel.id
                val playingId = playing
                // No dot is drawn while playing is null; otherwise only the feed whose channel id
                // equals playing gets one.
                if (playingId != null && id == playingId) {
                    // The dot is a 7 dp circle in Palette.live, inset 5 dp from the top end corner
                    // of the tile.
                    BoxKt.Box(
                        with(boxScope) { Modifier.align(Alignment.TopEnd) }
                            .padding(5.dp)
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(Palette.live),
                        composer,
                        0,
                    )
                }
                composer.endReplaceGroup()
                ComposerKt.sourceInformationMarkerEnd(composer)
                // Closing runs in the reverse order of opening. This endNode closes the box node
                // and the later one closes the column node, with the source markers unwound
                // between them; reordering these calls would unbalance the composer's groups.
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
                // This ends the trace event started above, and like the start it runs only while a
                // trace is in progress.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            }
        }
    }

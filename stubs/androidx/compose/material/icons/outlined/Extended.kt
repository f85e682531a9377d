// Stand-in for one icon of material-icons-extended (no version of it is served here): a plain placeholder,
// one solid shape, under the name the app draws.
package androidx.compose.material.icons.outlined

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

/** A diamond. */
val Icons.Outlined.Cancel: ImageVector by lazy {
    // Unlike the library's crossed circle outline, this fills a diamond.
    materialIcon(name = "Outlined.Cancel") { materialPath { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
}

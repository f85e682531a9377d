// Stand-in for the Android-only CompositionLocals of androidx.compose.ui.platform (ui-android): LocalContext and
// LocalConfiguration. Compose desktop lacks them; the host that setContent makes provides the activity and its
// resources' Configuration.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalConfiguration = compositionLocalOf<Configuration> { error("CompositionLocal LocalConfiguration not present") }

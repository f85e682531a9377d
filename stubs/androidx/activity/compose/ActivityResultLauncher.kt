// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult and ManagedActivityResultLauncher
// (activity-compose). Not served here, so written from the project's calls: launch starts the contract's intent with
// startActivityForResult under a request code of its own; the activity's onActivityResult hands the parsed result to
// the latest onResult while the launcher is in the composition.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    contract: ActivityResultContract<I, O>,
    internal val requestCode: Int,
) {
    var contract = contract
        internal set

    fun launch(input: I) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult by rememberUpdatedState(onResult)
    // The contract is often made anew on each composition, so the launcher is kept per activity and takes the latest.
    val launcher = remember(activity) {
        ManagedActivityResultLauncher(activity, contract, activity.nextRequestCode++)
    }
    SideEffect { launcher.contract = contract }
    DisposableEffect(launcher) {
        activity.resultCallbacks[launcher.requestCode] = { code, data ->
            currentOnResult(launcher.contract.parseResult(code, data))
        }
        onDispose { activity.resultCallbacks.remove(launcher.requestCode) }
    }
    return launcher
}

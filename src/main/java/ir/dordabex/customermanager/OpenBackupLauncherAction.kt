/*
 * Runs OpenBackupLauncherImport for the chosen URI in the activity's lifecycleScope, which cancels
 * it when the activity is destroyed.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class OpenBackupLauncherAction(
    private val activity: SettingsActivity,
    private val uri: android.net.Uri
) : Function0<Unit> {
    override fun invoke() {
        activity.lifecycleScope.launch(block = OpenBackupLauncherImport(activity, uri))
    }
}

/*
 * Starts the analysis export by opening createAnalysisLauncher with a zip file name stamped with
 * the current time.
 */
package ir.dordabex.customermanager

import java.text.SimpleDateFormat
import java.util.Locale

internal class OnCreateAnalysisAction(
    private val activity: SettingsActivity
) : Function0<Unit> {
    override fun invoke() {
        // Locale.US keeps the timestamp formatting independent of the device locale.
        activity.createAnalysisLauncher.launchLocked("asa_analysis_" + SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(
                    System.currentTimeMillis()
                ) + ".zip")
    }
}

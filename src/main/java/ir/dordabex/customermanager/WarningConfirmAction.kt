package ir.dordabex.customermanager

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

// "Acknowledge & continue" button. Exports the signature (null when
// left blank), records the acknowledgement, then continues.
class WarningConfirmAction(
    private val pad: SignaturePadView,
    private val activity: RepairCenterActivity,
    private val warning: ServiceWarning,
    private val proceed: () -> Unit,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // An untouched pad yields a null signature rather than an empty bitmap.
        val blob = if (pad.isEmpty) null else pad.exportBitmap()
        activity.lifecycleScope.launch {
            activity.recordAcknowledgement(warning, blob)
            // Runs only after the acknowledgement has been recorded.
            proceed()
        }
        // Returns true at once, before recording completes.
        return true
    }
}

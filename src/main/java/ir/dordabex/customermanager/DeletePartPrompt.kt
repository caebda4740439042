/*
 * Shows a delete confirmation for one part. After the user confirms, it deletes that part through
 * the DAO in a lifecycle-scoped coroutine.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Asks for confirmation, then deletes the part row. */
class DeletePartPrompt(
    private val activity: RepairCenterActivity,
    private val dao: RepairWorkDao,
    private val part: RepairPart,
) : () -> Unit {
    override fun invoke() {
        ConfirmDialogHelper.confirmDelete(activity, "\u0627\u06cc\u0646 \u0642\u0637\u0639\u0647 \u062d\u0630\u0641 \u0634\u0648\u062f\u061f") {
            // If the activity's scope is cancelled first, the delete is dropped.
            activity.lifecycleScope.launch { dao.deletePart(part) }
        }
    }
}

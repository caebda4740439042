/*
 * Shows a delete confirmation for one operation. Only after the user confirms does it remove that
 * row through the DAO in the activity's lifecycle scope.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Asks for confirmation, then deletes the operation row. */
class DeleteOperationPrompt(
    private val activity: RepairCenterActivity,
    private val dao: RepairWorkDao,
    private val op: RepairOperation,
) : () -> Unit {
    override fun invoke() {
        ConfirmDialogHelper.confirmDelete(activity, "\u0627\u06cc\u0646 \u0639\u0645\u0644\u06cc\u0627\u062a \u062d\u0630\u0641 \u0634\u0648\u062f\u061f") {
            // This launch is cancellable, so the delete stops if the scope is cancelled first.
            activity.lifecycleScope.launch { dao.deleteOperation(op) }
        }
    }
}

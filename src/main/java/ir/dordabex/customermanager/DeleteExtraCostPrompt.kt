/*
 * Asks the user to confirm, then deletes one extra cost through the DAO in a coroutine tied to the
 * activity's lifecycle.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class DeleteExtraCostPrompt(
    private val activity: RepairCenterActivity,
    private val dao: RepairWorkDao,
    private val cost: RepairExtraCost
) : () -> Unit {
    override fun invoke() {
        ConfirmDialogHelper.confirmDelete(activity, "این هزینه حذف شود؟") {
            activity.lifecycleScope.launch { dao.deleteExtraCost(cost) }
        }
    }
}

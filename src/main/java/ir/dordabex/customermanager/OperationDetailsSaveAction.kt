/*
 * Saves a repair operation from dialog inputs: it first resolves the recorder through
 * RecorderRules, then inserts a new row or updates the existing one in a coroutine. A null
 * existing means insert. Labor cost is read only when the activity shows money; otherwise new
 * entries get zero and edits keep their old cost.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

class OperationDetailsSaveAction(
    private val byInput: EditText,
    private val existing: RepairOperation?,
    private val isGroup: Boolean,
    private val activity: RepairCenterActivity,
    private val title: String,
    private val descInput: EditText,
    private val laborInput: EditText
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Trimmed, so surrounding spaces never reach the recorder rules or the stored name.
        val typedBy = byInput.text.toString().trim()
        // New entries start from the caller's own name and id; edits start
        // from the original recorder of the operation.
        val recorder = if (existing == null) {
            RecorderRules.forNew(
                isGroupPlan = isGroup,
                memberName = WorkspacePrefs.displayName(activity),
                memberId = WorkspacePrefs.memberId(activity),
                manualName = typedBy
            )
        } else {
            RecorderRules.forEdit(
                isGroupPlan = isGroup,
                existing = RecorderRules.Recorder(existing.performedBy, existing.performedById),
                manualName = typedBy
            )
        }
        // Outside group plans, a non-empty recorder name is added to the technician list in
        // PartsCatalog; an empty name is skipped.
        if (!isGroup && recorder.name.isNotEmpty()) PartsCatalog.addTechnician(activity, recorder.name)

        // NonCancellable lets the write finish even if the activity's lifecycle scope is cancelled
        // first.
        activity.lifecycleScope.launch(NonCancellable) {
            val dao = AppDatabase.getInstance(activity.application).repairWorkDao()
            if (existing == null) {
                dao.insertOperation(
                    RepairOperation(
                        intakeId = activity.intakeId,
                        title = title,
                        description = descInput.text.toString().trim(),
                        createdAt = System.currentTimeMillis(),
                        performedBy = recorder.name,
                        performedById = recorder.id,
                        laborCost = if (activity.showMoney) ThousandSeparatorWatcher.readValue(laborInput) else 0L
                    )
                )
            } else {
                // Edit: copy keeps id, intake, title and createdAt as they were.
                dao.updateOperation(
                    existing.copy(
                        description = descInput.text.toString().trim(),
                        performedBy = recorder.name,
                        performedById = recorder.id,
                        laborCost = if (activity.showMoney) ThousandSeparatorWatcher.readValue(laborInput)
                        else existing.laborCost
                    )
                )
            }
        }
        // Returns true at once, before the launched write has run, so the value never reports
        // whether the save succeeded.
        return true
    }
}

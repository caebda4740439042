package ir.dordabex.customermanager

import android.widget.EditText
import android.widget.LinearLayout

// Closure that re-renders the technician rows of the technician
// manager dialog. Captures the activity, the list container and the
// "by" input so it can call renderRows again.
class RowsRefresher(
    private val list: LinearLayout,
    private val activity: RepairCenterActivity,
    private val byInput: EditText,
) : () -> Unit {
    override fun invoke() {
        // Each call re-runs renderRows with the same captured list and input, so it can be invoked
        // repeatedly.
        RepairCenterActivity.renderRows(list, activity, byInput)
    }
}

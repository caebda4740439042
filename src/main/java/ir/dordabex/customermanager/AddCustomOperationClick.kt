/*
 * Validates a new operation name, can mark it as periodic, and saves it as a custom operation in a
 * coroutine. It then opens its details dialog through the activity's warning check.
 */
package ir.dordabex.customermanager

import android.widget.CheckBox
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class AddCustomOperationClick(
    private val input: EditText,
    private val periodicCheck: CheckBox,
    private val activity: RepairCenterActivity
) : () -> Boolean {
    override fun invoke(): Boolean {
        val name = input.text.toString().trim()
        if (name.isEmpty()) { input.error = "نام عملیات را وارد کنید"; return false }
        if (name == "افزودن مورد جدید") { input.error = "این نام قابل استفاده نیست"; return false }
        // The periodic mark is set right away, before the launched database insert runs.
        if (periodicCheck.isChecked) {
            PeriodicServiceCatalog.setUserMarked(activity, name, true)
        }
        activity.lifecycleScope.launch {
            val db = AppDatabase.getInstance(activity.application)
            val dao = db.repairWorkDao()
            dao.insertCustomOperation(CustomRepairOperation(title = name))
            activity.withWarningCheck(name) { activity.operationDetailsDialog(name, null) }
        }
        // True is returned before the launched insert and dialog have finished.
        return true
    }
}

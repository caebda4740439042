/*
 * Validates a typed extra-cost name, saves it as a custom extra cost in a coroutine, and then
 * opens its details dialog.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class AddCustomExtraCostClick(
    private val input: EditText,
    private val activity: RepairCenterActivity
) : () -> Boolean {
    override fun invoke(): Boolean {
        val name = input.text.toString().trim()
        if (name.isEmpty()) { input.error = "نام هزینه را وارد کنید"; return false }
        // CostPickHandler treats this label as the add-new entry, so a cost saved under it could
        // not be picked.
        if (name == "افزودن مورد جدید") { input.error = "این نام قابل استفاده نیست"; return false }
        activity.lifecycleScope.launch {
            val db = AppDatabase.getInstance(activity.application)
            val dao = db.repairWorkDao()
            dao.insertCustomExtraCost(CustomExtraCost(title = name))
            activity.costDetailsDialog(name, null)
        }
        return true
    }
}

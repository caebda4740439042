/*
 * Renames a technician in PartsCatalog after validation, then notifies the caller so its list can
 * refresh.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import android.widget.Toast

// موقع Edit تکنسین:
class EditTechnicianClick(
    private val input: EditText,
    private val activity: RepairCenterActivity,
    private val oldName: String,
    private val onListChanged: () -> Unit
) : () -> Boolean {
    override fun invoke(): Boolean {
        val newName = input.text.toString().trim()
        if (newName.isEmpty()) {
            Toast.makeText(activity, "نام نمی\u200cتواند خالی باشد", Toast.LENGTH_SHORT).show()
            return false
        }
        // A false result is shown as a duplicate name, so the dialog stays open and onListChanged
        // is not called.
        if (!PartsCatalog.updateTechnician(activity, oldName, newName)) {
            Toast.makeText(activity, "این نام از قبل در فهرست وجود دارد", Toast.LENGTH_SHORT).show()
            return false
        }
        onListChanged()
        return true
    }
}

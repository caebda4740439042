/*
 * Adds a typed part name to the custom parts catalog and copies it into the separate name field.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import android.widget.Toast

class AddCustomPartClick(
    private val input: EditText,
    private val activity: RepairCenterActivity,
    private val nameInput: EditText
) : () -> Boolean {
    override fun invoke(): Boolean {
        val value = input.text.toString().trim()
        // On empty input only a toast appears, and the catalog and name field stay unchanged.
        if (value.isEmpty()) {
            Toast.makeText(activity, "نام قطعه را وارد کنید", Toast.LENGTH_SHORT).show()
            return false
        }
        PartsCatalog.addCustomPart(activity, value)
        nameInput.setText(value)
        return true
    }
}

package ir.dordabex.customermanager

import android.widget.EditText
import kotlin.jvm.internal.Ref

/** Saves the photo description on positive click and marks the dialog resolved. */
class PhotoDescriptionSaveAction(
    private val resolved: Ref.BooleanRef,
    private val descInput: EditText,
    private val activity: RepairCenterActivity,
    private val rowId: Long,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Marked resolved even when nothing is saved; a blank description leaves the stored one
        // untouched.
        resolved.element = true
        val desc = descInput.text.toString().trim()
        if (desc.isNotEmpty()) activity.photoVm.saveDescription(rowId, desc)
        return true
    }
}

package ir.dordabex.customermanager

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Moves focus along the plate fields once a field has been filled: the jump is decided by
 * PlateFocusRules.afterText (only while auto-move is on and this edit has focus) and applied
 * by the activity.
 */
class PlateAutoMoveWatcher(
    private val activity: AddEditVehicleActivity,
    private val plateField: PlateFocusRules.Field,
    private val edit: EditText
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null Editable counts as length 0. Auto-move is reported off unless this field has
        // focus, so text set in code on an unfocused field is not treated as typing.
        activity.applyPlateMove(
            PlateFocusRules.afterText(
                plateField,
                s?.length ?: 0,
                activity.plateAutoMove && edit.hasFocus()
            )
        )
    }
}

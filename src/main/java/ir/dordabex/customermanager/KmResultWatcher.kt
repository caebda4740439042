/*
 * Forwards each completed text edit to refreshKmResult with the current-km field, interval field,
 * result view and activity, so the shown km result is recalculated.
 */
package ir.dordabex.customermanager

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

class KmResultWatcher(
    private val currentKmInput: EditText,
    private val kmIntervalInput: EditText,
    private val kmResultText: TextView,
    private val activity: ReadyDeliveryActivity
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        refreshKmResult(currentKmInput, kmIntervalInput, kmResultText, activity)
    }

    /**
     * The other two callbacks do nothing, so recalculation runs only once each edit has been
     * applied.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

/*
 * Puts the picked part name into the name field, replacing its text.
 */
package ir.dordabex.customermanager

import android.widget.EditText

class PartPickedAction(
    private val nameInput: EditText
) : (String) -> Unit {
    override fun invoke(picked: String) {
        nameInput.setText(picked)
    }
}

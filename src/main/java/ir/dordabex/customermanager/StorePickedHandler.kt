package ir.dordabex.customermanager

import android.widget.EditText

// Callback fired after the user picks a store from the picker popup.
// Drops the chosen name into the store EditText so it gets registered
// on the next save.
class StorePickedHandler(
    private val storeInput: EditText,
) : (String) -> Unit {
    override fun invoke(picked: String) {
        // Replaces any typed text; only STORE saves read this field.
        storeInput.setText(picked)
    }
}

package ir.dordabex.customermanager

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView

// Listener for the source spinner. Shows / hides the store name field depending on
// whether the part came from the shop store.
class PartSourceListener(
    private val storeInput: EditText,
    private val pickStoreButton: TextView,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position is used as the PartSource ordinal, so the spinner entries must follow the
        // enum's order.
        val source = PartSource.values()[position]
        // GONE rather than INVISIBLE, so the hidden fields take no layout space.
        val visible = if (source == PartSource.STORE) View.VISIBLE else View.GONE
        storeInput.visibility = visible
        pickStoreButton.visibility = visible
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}

/*
 * Validates and persists one repair part from a dialog's inputs, for either a new part or an edit
 * of an existing one. The name check and the dictionary registration run synchronously. The
 * database write runs later in a coroutine, which reads the remaining fields itself.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

// Saves the part row to Room. Validates that a name exists, registers
// the name and the store with their dictionaries, parses the quantity
// and the (thousand-formatted) price, and either inserts or updates
// depending on whether we're editing.
class SavePartAction(
    private val nameInput: EditText,
    private val sourceSpinner: Spinner,
    private val storeInput: EditText,
    private val activity: RepairCenterActivity,
    private val qtyInput: EditText,
    private val unitSpinner: Spinner,
    private val priceInput: EditText,
    private val existing: RepairPart?,
    private val noteInput: EditText,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val name = nameInput.text.toString().trim()
        if (name.isEmpty()) {
            nameInput.error = "نام قطعه الزامی است"
            return false
        }
        // The spinner position indexes PartSource.values() directly, so the spinner entries must
        // be in the same order as the enum.
        val source = PartSource.values()[sourceSpinner.selectedItemPosition]
        // Only STORE keeps the typed store name; any other source saves an empty string, which
        // also clears an old store name when editing.
        val store = if (source == PartSource.STORE) {
            storeInput.text.toString().trim()
        } else ""
        PartsCatalog.addCustomPart(activity, name)
        if (store.isNotEmpty()) PartsCatalog.addStore(activity, store)
        // Launched with NonCancellable so leaving the screen doesn't
        // cancel the save.
        activity.lifecycleScope.launch(NonCancellable) {
            val dao = AppDatabase.getInstance(activity.application).repairWorkDao()
            // Blank or unparsable quantity falls back to 1.0, for example "2.5" gives 2.5 and ""
            // gives 1.0.
            val qty = qtyInput.text.toString().toDoubleOrNull() ?: 1.0
            val unit = unitSpinner.selectedItem?.toString() ?: "عدد"
            // With money hidden the price field is ignored: an edit keeps the old unitPrice and a
            // new part gets 0.
            val price = if (activity.showMoney) {
                ThousandSeparatorWatcher.readValue(priceInput)
            } else existing?.unitPrice ?: 0L
            val noteText = noteInput.text.toString().trim()
            if (existing == null) {
                dao.insertPart(
                    RepairPart(
                        intakeId = activity.intakeId,
                        name = name,
                        quantity = qty,
                        unit = unit,
                        source = source.name,
                        storeName = store,
                        note = noteText,
                        createdAt = System.currentTimeMillis(),
                        unitPrice = price,
                    )
                )
            } else {
                // copy keeps id, intakeId, createdAt and syncId from the existing row, so only the
                // edited fields change.
                dao.updatePart(
                    existing.copy(
                        name = name,
                        quantity = qty,
                        unit = unit,
                        source = source.name,
                        storeName = store,
                        note = noteText,
                        unitPrice = price,
                    )
                )
            }
        }
        // True is returned as soon as the save is launched, before the row is written; false comes
        // only from the empty-name check.
        return true
    }
}

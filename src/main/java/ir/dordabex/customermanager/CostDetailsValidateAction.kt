/*
 * Checks the cost form's title and saves the cost in the background. A blank title shows an inline
 * error and returns false. Otherwise a coroutine inserts a new cost or updates the given one, and
 * true is returned at once.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/** Validates the cost-details form and, when valid, inserts/updates the [RepairExtraCost]. */
class CostDetailsValidateAction(
    private val titleInput: EditText,
    private val activity: RepairCenterActivity,
    private val amountInput: EditText,
    private val noteInput: EditText,
    private val existing: RepairExtraCost?,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val title = titleInput.text.toString().trim()
        if (title.isEmpty()) {
            titleInput.error = "\u0639\u0646\u0648\u0627\u0646 \u0647\u0632\u06cc\u0646\u0647 \u0627\u0644\u0632\u0627\u0645\u06cc \u0627\u0633\u062a"
            return false
        }
        // NonCancellable keeps the write running even if the activity's lifecycle scope is
        // cancelled, for example when the activity finishes right after the dialog closes.
        activity.lifecycleScope.launch(NonCancellable) {
            val dao = AppDatabase.getInstance(activity.application).repairWorkDao()
            val amount = ThousandSeparatorWatcher.readValue(amountInput)
            val note = noteInput.text.toString().trim()
            // A null existing means a new row stamped with the current time. Otherwise copy keeps
            // the row's other fields and replaces only title, amount and note.
            if (existing == null) {
                dao.insertExtraCost(
                    RepairExtraCost(
                        intakeId = activity.intakeId,
                        title = title,
                        amount = amount,
                        note = note,
                        createdAt = System.currentTimeMillis(),
                    )
                )
            } else {
                dao.updateExtraCost(
                    existing.copy(title = title, amount = amount, note = note)
                )
            }
        }
        // This returns before the coroutine finishes, so the caller cannot learn whether the write
        // succeeded.
        return true
    }
}

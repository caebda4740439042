package ir.dordabex.customermanager

import android.widget.EditText

/** Applies the ready status with the typed message, or null when it is empty. */
class MarkReadyMessageAction(
    private val activity: RepairCenterActivity,
    private val messageInput: EditText,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Whitespace-only input also becomes null, never an empty string.
        val message = messageInput.text.toString().trim().ifEmpty { null }
        activity.applyReadyStatus(message)
        return true
    }
}

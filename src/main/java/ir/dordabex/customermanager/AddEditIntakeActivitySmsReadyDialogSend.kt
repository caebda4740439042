/*
 * Send action of the ready dialog: sends the text the user edited, or just closes the screen when
 * nothing is left.
 */
package ir.dordabex.customermanager

import android.widget.EditText

internal class AddEditIntakeActivitySmsReadyDialogSend(
    private val activity: AddEditIntakeActivity,
    private val editText: EditText,
    private val customer: Customer,
) : () -> Boolean {
    override fun invoke(): Boolean {
        activity.form.readyDialogOpen = false
        val message = editText.text.toString().trim()
        // Text of only spaces trims to empty, so no SMS is sent and the activity just finishes.
        if (message.isNotEmpty()) {
            activity.sendSms(customer, message)
        } else {
            activity.finish()
        }
        return true
    }
}

/*
 * Clears the form's SMS dialog flag, then sends the prepared message to the customer; always
 * returns true.
 */
package ir.dordabex.customermanager

internal class AddEditIntakeActivitySmsPreparedSend(
    private val activity: AddEditIntakeActivity,
    private val customer: Customer,
    private val message: String,
) : () -> Boolean {
    override fun invoke(): Boolean {
        activity.form.smsDialogOpen = false
        activity.sendSms(customer, message)
        return true
    }
}

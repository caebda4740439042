/*
 * Callback that runs the activity's validateAndSave with its flag set to true.
 */
package ir.dordabex.customermanager

internal class ValidateAndSaveAction(
    private val activity: AddEditAppointmentActivity
) : () -> Unit {
    override fun invoke() {
        activity.validateAndSave(true)
    }
}

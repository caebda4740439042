/*
 * Ignores the given appointment and reuses the delete button's click handler by simulating a click
 * on it.
 */
package ir.dordabex.customermanager

internal class TriggerDeleteAction(
    private val activity: AddEditAppointmentActivity
) : (Appointment) -> Unit {
    override fun invoke(it: Appointment) {
        activity.binding.buttonDelete.performClick()
    }
}

/*
 * Deletes an appointment: cancels its reminder by id, asks the view model to delete it, then
 * closes the activity.
 */
package ir.dordabex.customermanager

internal class DeleteAppointmentAction(
    private val activity: AddEditAppointmentActivity,
    private val appointment: Appointment
) : () -> Unit {
    override fun invoke() {
        AppointmentReminderScheduler.cancel(activity, appointment.id)
        activity.viewModel.deleteAppointment(appointment)
        activity.finish()
    }
}

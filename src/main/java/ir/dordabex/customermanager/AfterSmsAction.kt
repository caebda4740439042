/*
 * Deferred callback that, when run, hands the appointment and its fromSave flag back to the
 * activity's afterSms step.
 */
package ir.dordabex.customermanager

internal class AfterSmsAction(
    private val activity: AddEditAppointmentActivity,
    private val appointment: Appointment,
    private val fromSave: Boolean
) : () -> Unit {
    override fun invoke() {
        activity.afterSms(appointment, fromSave)
    }
}

/*
 * Saves the intake after the user decides whether to link it to an open appointment.
 */
package ir.dordabex.customermanager

internal class AddEditIntakeActivityPersistChoice(
    private val activity: AddEditIntakeActivity,
    private val open: Appointment,
    private val intake: Intake,
    private val vehicleId: Long,
    private val mileage: Long,
    private val isNew: Boolean,
) : (Boolean) -> Unit {
    override fun invoke(link: Boolean) {
        // The activity field is set only when linking; otherwise it keeps its value while the
        // saved copy gets 0L.
        if (link) activity.linkedAppointmentId = open.id
        activity.persistIntake(
            intake.copy(linkedAppointmentId = if (link) open.id else 0L),
            vehicleId,
            mileage,
            isNew,
        )
    }
}

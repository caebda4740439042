package ir.dordabex.customermanager

/**
 * One row of the customer list: the customer with the latest service, latest intake and latest
 * active appointment (each null when there is none).
 */
data class CustomerListItem(
    val customer: Customer,
    val latestService: LatestServiceInfo?,
    val latestIntake: LatestIntakeInfo?,
    val nextAppointment: Appointment?
) {
    /** The adapter's name for [nextAppointment]. */
    val latestActiveAppointment: Appointment? get() = nextAppointment

    /** The later of the latest service date and the latest intake date; null without either. */
    val lastVisitDate: Long?
        get() = listOfNotNull(latestService?.serviceDate, latestIntake?.intakeDate).maxOrNull()

    /** Latest of the last visit, the active appointment and the registration date (0 if none). */
    val lastActivityDate: Long
        get() = maxOf(lastVisitDate ?: 0L, nextAppointment?.appointmentTime ?: 0L, customer.createdAt)
}

package ir.dordabex.customermanager

/**
 * یک ردیف فهرست نوبت‌ها = یک نوبت + مشتری و خودرویش.
 *
 * [linkedIntake] = پذیرش مرتبط با نوبت (nullable).
 */
data class AppointmentListItem(
    val appointment: Appointment,
    val customer: Customer,
    val vehicle: Vehicle?,
    val linkedIntake: Intake? = null
)

package ir.dordabex.customermanager

/**
 * The record may be a virtual one whose negative id identifies an extra reminder.
 */
data class ReminderItem(
    val customer: Customer,
    val record: ServiceRecord,
    /** 0 = unknown; otherwise the estimated due month (ms). Rendered as an APPROX phrase. */
    val predictedDate: Long = 0L
)

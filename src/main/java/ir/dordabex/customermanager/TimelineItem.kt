package ir.dordabex.customermanager

/**
 * One timeline row — a service record plus the vehicle it belongs to,
 * which may be null.
 */
data class TimelineItem(
    val record: ServiceRecord,
    val vehicle: Vehicle?
)

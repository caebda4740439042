/*
 * Service record columns read by InsightsDao.records, including due date and mileage.
 */
package ir.dordabex.customermanager

data class InsightRecordRow(
    val id: Long,
    val vehicleId: Long,
    val serviceDate: Long,
    val amountPaid: Long,
    val reminderSent: Boolean,
    val dueDate: Long,
    val dueMileageKm: Long
)

package ir.dordabex.customermanager

/**
 * One due-mileage pending for a vehicle, in whole km. Pure data holder.
 */
data class PendingMileageRow(
    val vehicleId: Long,
    val serviceName: String,
    val dueMileageKm: Long
)

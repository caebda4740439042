package ir.dordabex.customermanager

/**
 * Bundles one intake's ids, status and date with its vehicle's plate number, model and color.
 */
data class LatestIntakeInfo(
    val id: Long,
    val vehicleId: Long,
    val customerId: Long,
    val status: String,
    val intakeDate: Long,
    val plateNumber: String,
    val model: String,
    val color: String,
)

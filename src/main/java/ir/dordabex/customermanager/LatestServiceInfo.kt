package ir.dordabex.customermanager

/**
 * Bundles one service record, with its due date and reminder flag, together with the vehicle's
 * plate and model.
 */
data class LatestServiceInfo(
    val id: Long,
    val vehicleId: Long,
    val customerId: Long,
    val serviceType: String,
    val serviceDate: Long,
    val dueDate: Long,
    val reminderSent: Boolean,
    val plateNumber: String,
    val model: String,
)

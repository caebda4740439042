/*
 * Holds one vehicle's identity, description and visit count together.
 */
package ir.dordabex.customermanager

data class MostVisitedVehicleInfo(
    val vehicleId: Long,
    val model: String,
    val color: String,
    val plateNumber: String,
    val visits: Int
)

/*
 * Pairs a vehicle id with its plate number as a single row value.
 */
package ir.dordabex.customermanager

data class VehiclePlateRow(
    val id: Long,
    val plateNumber: String
)

/*
 * Immutable row holding one service entry's vehicle details, amounts and a JSON snapshot string.
 */
package ir.dordabex.customermanager

data class OrphanRecordRow(val id: Long, val vehicleId: Long, val model: String, val plateNumber: String, val serviceType: String, val serviceDate: Long, val odometerKm: Long, val amountPaid: Long, val snapshotJson: String)

/*
 * A plain row of one record with its vehicle, date, amount and type.
 */
package ir.dordabex.customermanager

data class PerfRecordRow(
    val id: Long,
    val vehicleId: Long,
    val serviceDate: Long,
    val amountPaid: Long,
    val serviceType: String,
)

/*
 * Intake columns that InsightsDao.convertedIntakes reads for converted intakes.
 */
package ir.dordabex.customermanager

data class InsightIntakeRow(
    val id: Long,
    val convertedServiceRecordId: Long,
    val laborCost: Long,
    val discountType: String,
    val discountValue: Long
)

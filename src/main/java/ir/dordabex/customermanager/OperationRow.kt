package ir.dordabex.customermanager

/** خلاصهٔ یک عملیات ثبت‌شده برای یک پذیرش. */
data class OperationRow(
    val intakeId: Long,
    val createdAt: Long,
    val performedBy: String,
    val laborCost: Long
)

package ir.dordabex.customermanager

/** جمع مبلغ به‌ازای هر پذیرش. */
data class IntakeSumRow(val intakeId: Long, val total: Long)

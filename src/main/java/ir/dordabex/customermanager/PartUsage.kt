package ir.dordabex.customermanager

/** مصرف قطعه در یک سرویس. */
data class PartUsage(val id: Long = 0, val serviceRecordId: Long, val partId: Long, val quantityUsed: Int = 1)

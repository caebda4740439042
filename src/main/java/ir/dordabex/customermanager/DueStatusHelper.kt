package ir.dordabex.customermanager

object DueStatusHelper {

    /** A due date within this many days from now counts as near. */
    const val NEAR_DAYS = 7

    /**
     * A dueDate of 0 or less is NONE. Before [now] is OVERDUE; up to [NEAR_DAYS] days ahead
     * (inclusive) is NEAR; anything later is NORMAL.
     */
    fun getStatus(dueDate: Long, now: Long = System.currentTimeMillis()): DueStatus = when {
        dueDate <= 0L -> DueStatus.NONE
        dueDate < now -> DueStatus.OVERDUE
        dueDate - now <= NEAR_DAYS * 24L * 60 * 60 * 1000 -> DueStatus.NEAR
        else -> DueStatus.NORMAL
    }
}

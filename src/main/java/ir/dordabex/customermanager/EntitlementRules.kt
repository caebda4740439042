package ir.dordabex.customermanager

/**
 * Pure entitlement rules, without Context or SharedPreferences.
 */
object EntitlementRules {

    /**
     * How many receptions the plan allows; null means no limit.
     *
     * No key gets the local trial [freeLimit]. A key that is not active paid gets none. An active
     * paid plan follows its `max_intakes` entitlement, where a negative value is unlimited; without
     * one, only a plan coded FREE keeps the trial limit.
     */
    fun receptionLimit(
        isFree: Boolean,
        activePaid: Boolean,
        planCode: String,
        maxIntakes: Long?,
        freeLimit: Int,
    ): Int? = when {
        isFree -> freeLimit
        !activePaid -> 0
        maxIntakes != null ->
            if (maxIntakes < 0L) null else maxIntakes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        planCode.trim().uppercase() == "FREE" -> freeLimit
        else -> null
    }
}

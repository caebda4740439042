package ir.dordabex.customermanager

/**
 * Decides which fields are financial and how an unrecorded amount reads.
 */
object FinancePolicy {
    /** Label shown for an amount that was never entered. */
    const val UNRECORDED = "\u0645\u0628\u0644\u063a \u062b\u0628\u062a \u0646\u0634\u062f\u0647"

    /** Financial columns per table. */
    val FIELDS: Map<String, Set<String>> = mapOf(
        "service_records" to setOf("amountPaid", "snapshotJson", "invoiceNumber", "invoicePdfPath"),
        "intakes" to setOf("laborCost", "depositAmount", "discountType", "discountValue", "invoiceNumber", "invoicePdfPath"),
        "repair_operations" to setOf("laborCost"),
        "repair_parts" to setOf("unitPrice"),
        "repair_extra_costs" to setOf("amount"),
        "appointments" to setOf("depositAmount"),
        "services" to setOf("price")
    )

    /** True when [column] of [table] is a financial field. */
    fun isFinanceField(table: String, column: String): Boolean =
        FIELDS[table]?.contains(column) == true

    /** An amount ≤ 0 counts as unrecorded (never entered). */
    fun isUnrecorded(total: Long): Boolean = total <= 0L

    /** Money is shown only when the session is not limited. */
    fun showMoney(limited: Boolean): Boolean = !limited
}

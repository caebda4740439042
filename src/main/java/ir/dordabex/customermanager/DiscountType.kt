/*
 * Maps stored discount text to DiscountType by exact name, falling back to NONE.
 */
package ir.dordabex.customermanager

enum class DiscountType(val label: String) {
    NONE("بدون تخفیف"),
    PERCENT("درصدی"),
    AMOUNT("مبلغی");

    companion object {
        fun from(raw: String): DiscountType =
            values().firstOrNull { it.name == raw } ?: NONE
    }
}

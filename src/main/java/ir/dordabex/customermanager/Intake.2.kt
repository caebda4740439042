package ir.dordabex.customermanager

import kotlin.ranges.coerceIn

/**
 * Pure amount helpers for the discount model. Percent is applied to the BASE amount
 * with integer division. The discount is clamped so it can never exceed the base.
 */

/** Discount portion for [baseAmount] per [type]/[value]. |d| ≤ base whenever base ≥ 0;
 *  returns 0 for NONE. A negative base is not handled: for AMOUNT it would trip
 *  [coerceIn]'s require. */
fun computeDiscountAmount(baseAmount: Long, type: DiscountType, value: Long): Long =
    when (type) {
        DiscountType.NONE -> 0L
        // The base is multiplied before dividing, so the result truncates. For example, base 12345
        // at 10% gives 123450/100 = 1234.
        DiscountType.PERCENT -> baseAmount * value.coerceIn(0L, 100L) / 100
        // For example, value 5000 on base 3000 gives 3000.
        DiscountType.AMOUNT -> value.coerceIn(0L, baseAmount)
    }

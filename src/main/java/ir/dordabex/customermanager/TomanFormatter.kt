/*
 * Wraps the activity's toman method as a reusable Long-to-String function value.
 */
package ir.dordabex.customermanager

internal fun tomanFormatter(activity: PurchaseActivity): (Long) -> String = { activity.toman(it) }

/*
 * Suspends on the activity's apiGet for /app/terms and returns whatever that call produces.
 */
package ir.dordabex.customermanager

internal suspend fun fetchTerms(activity: PurchaseActivity) = activity.apiGet("/app/terms")

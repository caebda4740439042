/*
 * Suspends on the activity's apiGet for /catalog and returns that result as is.
 */
package ir.dordabex.customermanager

internal suspend fun loadCatalog(activity: PurchaseActivity) = activity.apiGet("/catalog")

/*
 * Delegates to LicenseActionsClient.fetchActions with the activity, returning its result without
 * any processing.
 */
package ir.dordabex.customermanager

internal suspend fun loadActions(activity: PurchaseActivity) =
    LicenseActionsClient.fetchActions(activity)

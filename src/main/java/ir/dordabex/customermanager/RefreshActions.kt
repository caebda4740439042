/*
 * Extension on PurchaseActivity that calls LicenseActionsClient.fetchActions with the receiver and
 * returns its result.
 */
package ir.dordabex.customermanager

internal suspend fun PurchaseActivity.refreshActions() =
    LicenseActionsClient.fetchActions(this)

/*
 * Passes the activity and key straight to ReceiptStore.fetch and returns its result unchanged.
 */
package ir.dordabex.customermanager

internal suspend fun fetchLicenseReceipt(activity: PurchaseActivity, key: String) =
    ReceiptStore.fetch(activity, key)

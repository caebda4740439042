package ir.dordabex.customermanager

/**
 * Passes orderId to PendingPurchase.fetch unchanged, without checking it.
 */
internal suspend fun fetchPendingOutcome(activity: PurchaseActivity, orderId: String) =
    PendingPurchase.fetch(activity, orderId)

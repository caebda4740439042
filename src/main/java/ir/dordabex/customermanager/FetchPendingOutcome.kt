package ir.dordabex.customermanager

// نتیجهٔ خرید معلق را با شناسهٔ سفارش از PendingPurchase می‌گیرد.
suspend fun DashboardActivity.fetchPendingOutcome(orderId: String): PendingPurchase.Outcome? =
    PendingPurchase.fetch(this, orderId)

/**
 * Passes orderId to PendingPurchase.fetch unchanged, without checking it.
 */
internal suspend fun fetchPendingOutcome(activity: PurchaseActivity, orderId: String) =
    PendingPurchase.fetch(activity, orderId)

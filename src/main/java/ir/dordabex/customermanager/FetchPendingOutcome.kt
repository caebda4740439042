package ir.dordabex.customermanager

// نتیجهٔ خرید معلق را با شناسهٔ سفارش از PendingPurchase می‌گیرد.
suspend fun DashboardActivity.fetchPendingOutcome(orderId: String): PendingPurchase.Outcome =
    PendingPurchase.fetch(this, orderId)

/*
 * Requests an upgrade quote for each plan in turn, one awaited call after another, and keeps only
 * plans whose quote succeeded, each copied with its final price and upgrade credit attached.
 */
package ir.dordabex.customermanager

import android.net.Uri

internal suspend fun upgradeQuotes(
    activity: PurchaseActivity,
    allPlans: List<PurchaseActivity.PlanInfo>,
): List<PurchaseActivity.PlanInfo> = allPlans.mapNotNull { pl ->
    try {
        // term_type is fixed to PERPETUAL, the key and plan code are URL-encoded, and device
        // parameters go last.
        val q = LicenseActionsClient.get(
            activity,
            "/app/upgrade-quote" +
                "?current_license_key=${Uri.encode(activity.currentLicenseKey)}" +
                "&plan_code=${Uri.encode(pl.code)}&term_type=PERPETUAL&payment_mode=${activity.paymentMode}" +
                "&${LicenseActionsClient.deviceQuery(activity)}",
        )
        pl.copy(
            upgradeQuote = PurchaseActivity.UpgradeQuote(
                q.getLong("final_price_toman"),
                q.getLong("upgrade_credit_toman"),
            ),
        )
    } catch (_: Exception) {
        // Any failure, including a missing JSON field, drops only this plan rather than the whole
        // list.
        null
    }
}

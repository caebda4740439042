/*
 * Routes a purchase body to one endpoint: renewals post to /app/renew, while upgrades and plain
 * orders both post to /app/orders, with upgrades sent through LicenseActionsClient.
 */
package ir.dordabex.customermanager

import org.json.JSONObject

internal suspend fun submitPurchase(activity: PurchaseActivity, body: JSONObject) =
    when {
        // Checked first, so renew wins when both flags are set.
        activity.isRenew -> LicenseActionsClient.post(activity, "/app/renew", body)
        activity.isUpgrade -> LicenseActionsClient.post(activity, "/app/orders", body)
        else -> activity.apiPost("/app/orders", body)
    }

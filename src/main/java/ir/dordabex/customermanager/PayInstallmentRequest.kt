/*
 * Posts a JSON body holding only license_key to /app/pay-installment through LicenseActionsClient.
 */
package ir.dordabex.customermanager

import org.json.JSONObject

internal suspend fun payInstallmentRequest(activity: PurchaseActivity, key: String) =
    LicenseActionsClient.post(activity, "/app/pay-installment", JSONObject().put("license_key", key))

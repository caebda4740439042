/*
 * Pulls central records; any Exception, including cancellation, becomes null.
 */
package ir.dordabex.customermanager

internal suspend fun DiagBankActivity.pullFresh(): Map<String, CentralRules.Rec>? = try {
    CentralClient.pull(this)
} catch (_: Exception) { null }

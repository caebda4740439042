/*
 * Sends a vote and returns null on success, otherwise a message for the server code or a
 * connection failure.
 */
package ir.dordabex.customermanager

internal suspend fun DiagBankActivity.voteErrorText(rec: CentralRules.Rec, up: Boolean): String? = try {
    CentralClient.vote(this, rec.id, up)
    null
} catch (e: LicenseActionsClient.ServerError) {
    CentralRules.voteErrorText(e.code)
} catch (e: kotlin.coroutines.cancellation.CancellationException) {
    throw e
} catch (_: Exception) {
    "اتصال به سرور برقرار نشد؛ بعداً دوباره تلاش کنید."
}

package ir.dordabex.customermanager

import android.content.Context

/**
 * Suggests the record to the central bank, links the local record to the returned
 * central id and pulls the central data again. Returns the message to show the user.
 */
internal suspend fun suggestMessage(ctx: Context, v: DiagVehicle): String = try {
    val central = CentralClient.suggest(ctx, v)
    CentralDiagStore.link(ctx, v.syncId, central)
    // If this pull fails, the sent message is still shown because suggest and link already
    // succeeded.
    try {
        CentralClient.pull(ctx)
    } catch (_: Exception) {
    }
    "برای بررسی به بانک مرکزی هم فرستاده شد"
} catch (e: LicenseActionsClient.ServerError) {
    CentralRules.suggestErrorText(e.code)
} catch (_: Exception) {
    "اینترنت وصل نبود؛ رکورد فقط در بانک خود شما ذخیره شد."
}

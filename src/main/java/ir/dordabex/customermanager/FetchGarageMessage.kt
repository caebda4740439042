package ir.dordabex.customermanager

import kotlin.coroutines.cancellation.CancellationException

/**
 * پیام بعدیِ سرور را با توجه به پیام‌های بسته‌شده و تنظیم تبلیغ برمی‌گرداند.
 * در صورت خطا هیچ پیامی برنمی‌گرداند.
 */
suspend fun DashboardActivity.fetchGarageMessage(): CentralRules.Msg? = try {
    CentralRules.nextMessage(
        CentralClient.fetchMessages(this),
        GarageMessageStore.dismissed(this),
        GarageMessageStore.promoEnabled(this),
    )
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // Any other Exception from fetching or selecting gives null, the same as no message.
    null
}

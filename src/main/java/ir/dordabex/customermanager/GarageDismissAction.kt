package ir.dordabex.customermanager

// پس از بستن پیام: اگر پیام تبلیغی بود، نمایش پیام‌های تبلیغی خاموش می‌شود.
class GarageDismissAction(
    private val promo: Boolean,
    private val activity: DashboardActivity,
) : () -> Unit {
    override fun invoke() {
        // Non-promo dismissals change nothing; a promo dismissal turns promo messages off.
        if (promo) GarageMessageStore.setPromoEnabled(activity, false)
    }
}

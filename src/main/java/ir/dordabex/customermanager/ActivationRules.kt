package ir.dordabex.customermanager

/** Rules for what a lapsed subscription means on the device. */
object ActivationRules {

    enum class Action {
        /** Group plans: the manager or partner may log in and renew. */
        OWNER_LOGIN,
        /** The user must contact support to renew. */
        CONTACT_SUPPORT,
        /** The device is registered on the license; the app opens on the subscription page for renewal. */
        OPEN_AND_RENEW
    }

    data class Outcome(val action: Action, val message: String)

    const val EXTRA_OPEN_SUBSCRIPTION = "open_subscription"

    /**
     * Only EXPIRED and SUSPENDED give a word; null for anything else tells callers the status is
     * not a known lapse.
     */
    private fun word(status: String): String? {
        // Trim and uppercase so values like " expired" still match.
        val normalized = status.trim().uppercase()
        return when (normalized) {
            "EXPIRED" -> "منقضی شده"
            "SUSPENDED" -> "تعلیق شده"
            else -> null
        }
    }

    /**
     * Returns the customer-facing rule for a non-active known status, or null when the
     * caller should keep the normal flow (status unknown or still active).
     * Non-group plans on a registered device may open the app to renew; group plans need
     * the manager or partner to log in; other users must contact support.
     */
    fun forInactive(
        status: String,
        planCode: String,
        deviceRegistered: Boolean = false
    ): Outcome? {
        // Unknown, empty or active statuses return null, leaving the normal flow.
        val word = word(status) ?: return null
        return when {
            // Order matters: a registered device opens the app only on non-group plans; group
            // plans always get OWNER_LOGIN, registered or not.
            !LicenseDeviceRules.isGroup(planCode) && deviceRegistered -> Outcome(
                Action.OPEN_AND_RENEW,
                "اشتراک شما $word است و این گوشی روی لایسنس ثبت شد. وارد برنامه شوید؛ صفحه‌ی «اشتراک» برای تمدید " +
                    (if (status.trim().uppercase() == "SUSPENDED") "یا پرداخت قسط " else "") +
                    "باز می‌شود. اطلاعات شما سر جایش است."
            )
            LicenseDeviceRules.isGroup(planCode) -> Outcome(
                Action.OWNER_LOGIN,
                "اشتراک این تعمیرگاه $word است. مدیر یا شریک می‌تواند همین‌جا وارد شود و از صفحه‌ی «اشتراک» تمدید کند. کارمند تا تمدید نمی‌تواند وارد شود."
            )
            else -> Outcome(
                Action.CONTACT_SUPPORT,
                "اشتراک شما $word است. برای تمدید با پشتیبانی تماس بگیرید؛ کلید لایسنس شما در پیام آماده آمده است."
            )
        }
    }

    /** Pre-filled support message. */
    fun supportMessage(licenseKey: String, status: String): String {
        // Falls back to generic wording so a message is still built for unknown statuses.
        val reason = word(status) ?: "مشکل دارد"
        return "سلام، اشتراک من $reason و می‌خواهم آن را تمدید کنم.\nکلید لایسنس: " +
            licenseKey.trim() + "\nلطفاً راهنمایی کنید."
    }

    fun openSubscriptionAfterLogin(requested: Boolean, cachedStatus: String): Boolean {
        // The page opens only when both requested and the cached status is a known lapse.
        return requested && word(cachedStatus) != null
    }
}

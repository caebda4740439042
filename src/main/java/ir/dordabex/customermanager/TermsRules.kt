package ir.dordabex.customermanager

import org.json.JSONObject

/**
 * Rules for the "agree to Terms & Conditions" gate.
 *
 * Pure logic with no Android or IO dependencies, so every decision here can be
 * covered by plain unit tests.
 */
object TermsRules {

    /**
     * Reason NEW_VERSION is read only from the exact, case-sensitive string "NEW_VERSION"; any
     * other value maps to FIRST.
     */
    enum class Reason { FIRST, NEW_VERSION }
    enum class Who { NONE, ACCEPT, ASK_MANAGER }

    const val INTRO =
        "این اشتراک از طرف فروشنده برای شما ثبت شده است. " +
            "برای استفاده از امکانات اشتراک، لطفاً شرایط استفاده را بخوانید و بپذیرید."

    const val INTRO_NEW_VERSION =
        "شرایط استفاده‌ی GarageOS به‌روز شده است (از جمله بند بازگشت وجه، " +
            "هزینه‌ی سالانه‌ی زیرساخت پلن گروهی دائمی و مسئولیت پشتیبان‌گیری). " +
            "برای ادامه‌ی امکانات اشتراک، لطفاً متن تازه را بخوانید و بپذیرید. " +
            "ثبت مشتری و دیدن اطلاعات بدون پذیرش هم کار می‌کند."

    const val MANAGER_MESSAGE =
        "شرایط استفاده‌ی این اشتراک هنوز پذیرفته نشده است. صاحب تعمیرگاه یا " +
            "شریک یک بار وارد شود و شرایط را بپذیرد؛ تا آن موقع امکانات اشتراک " +
            "بسته‌اند. ثبت مشتری و دیدن اطلاعات کار می‌کند."

    /** Extract the pending flag from a license response — absent means not pending. */
    fun pendingFrom(licenseJson: JSONObject?): Boolean =
        licenseJson?.optBoolean("terms_pending", false) ?: false

    /**
     * Who may act on the gate right now.
     *  - not pending → nobody.
     *  - limited user on a group subscription → asks the manager.
     *  - anyone else → may accept.
     */
    fun who(pending: Boolean, isGroup: Boolean, isLimited: Boolean): Who = when {
        // The pending check comes first, so nobody is asked to act while nothing is pending, even
        // a limited group user.
        !pending -> Who.NONE
        // Both flags are required: a limited user on a non-group subscription, or a group user who
        // isn't limited, may accept.
        isGroup && isLimited -> Who.ASK_MANAGER
        else -> Who.ACCEPT
    }

    /** Reason flag from a license response; missing/unknown value → FIRST. */
    fun reasonFrom(licenseJson: JSONObject?): Reason =
        if (licenseJson?.optString("terms_pending_reason", "") == "NEW_VERSION") {
            Reason.NEW_VERSION
        } else {
            // A null response also lands here, because the null-safe call yields null, which never
            // equals "NEW_VERSION".
            Reason.FIRST
        }

    /** Intro text for the agree screen. */
    fun introFor(reason: Reason): String =
        if (reason == Reason.NEW_VERSION) INTRO_NEW_VERSION else INTRO

    /** Reason flag from its stored string form; anything else → FIRST. */
    fun reasonFromStored(serverReason: String?): Reason =
        if (serverReason == "NEW_VERSION") Reason.NEW_VERSION else Reason.FIRST

    // Paid actions are allowed only once the terms have been accepted.
    fun paidAllowed(termsPending: Boolean): Boolean = !termsPending
}

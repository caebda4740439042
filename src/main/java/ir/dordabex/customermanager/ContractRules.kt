/*
 * Turns the server's contract and online-fee JSON into a typed Online value, then into user-facing
 * notes, a status line and a yes/no for in-app payment. Data flows from onlineFrom into Online,
 * which canPayInApp and statusLine read. Money and date formatting come in as function parameters,
 * so this object holds no formatting or locale code. There is no mutable state, so the functions
 * can be called in any order.
 */
package ir.dordabex.customermanager

import org.json.JSONObject

/**
 * Client-side interpretation of server-enforced contract rules.
 * Pure logic, no Android dependencies.
 */
object ContractRules {

    /**
     * NOT_REQUIRED means no online requirement. onlineFrom returns it only when "required" is
     * absent or false, never from the "state" field.
     */
    enum class OnlineState { NOT_REQUIRED, ACTIVE, DUE_SOON, GRACE, SUSPENDED }

    const val FREE_TRIAL_NOTE =
        "پیش از خرید، می‌توانید برنامه را بدون کلید لایسنس با نسخه‌ی رایگان " +
            "(روی یک گوشی، تا ۵ پذیرش آزمایشی) امتحان کنید. امکانات گروهی " +
            "(همگام‌سازی و چند کاربر) در نسخه‌ی رایگان قابل آزمایش نیست. " +
            "پرداخت قطعی است و بازگشت وجه به‌خاطر انصراف پیش‌بینی نشده است."

    /** Notes shown before purchase (free trial and/or group perpetual), or null if there are none. */
    fun purchaseNote(
        isNewPurchase: Boolean,
        offersGroupPerpetual: Boolean,
        infra: JSONObject?,
        money: (Long) -> String,
    ): String? {
        // Notes are collected in a fixed order: the trial note first, then the group note.
        val notes = mutableListOf<String>()
        if (isNewPurchase) notes += FREE_TRIAL_NOTE
        if (offersGroupPerpetual) notes += groupPerpetualNote(infra, money)
        // An empty list gives null rather than "". With both flags true, the two notes are
        // separated by one blank line.
        return notes.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
    }

    fun groupPerpetualNote(infra: JSONObject?, money: (Long) -> String): String {
        // The amount counts only when the key is present, not JSON null, and positive. For
        // example, amount_toman 0 or -5 falls back to the generic yearly-announcement wording.
        val amount = infra?.takeIf { !it.isNull("amount_toman") }
            ?.optLong("amount_toman")?.takeIf { it > 0 }
        val fee = amount?.let { "مبلغ اعلام‌شده‌ی امسال ${money(it)} است" }
            ?: "مبلغ آن را شرکت هر سال اعلام می‌کند"
        return "گروهی دائمی: یک سال سرویس آنلاین (همگام‌سازی) در قیمت خرید است. " +
            "از سال دوم، هر سال در سالگرد خرید هزینه‌ی سالانه‌ی زیرساخت لازم است " +
            "($fee). اخطار از ۳۰ روز پیش و ۱۵ روز مهلت پس از سررسید؛ نپرداختن " +
            "فقط همگام‌سازی را معلق می‌کند و مجوز و اطلاعات می‌ماند."
    }

    data class Online(
        val state: OnlineState,
        val paidUntil: String = "",
        val suspendAt: String = "",
        val feeToman: Long? = null,
        val daysToDue: Int? = null,
        val daysToSuspend: Int? = null,
    ) {
        val required: Boolean get() = state != OnlineState.NOT_REQUIRED
    }

    fun onlineFrom(json: JSONObject?): Online {
        // A null object, or "required" missing or false, ends parsing here and every other field
        // keeps its default.
        if (json == null || !json.optBoolean("required", false)) return Online(OnlineState.NOT_REQUIRED)

        // Missing or null keys give "" / null; non-positive fees count as unknown.
        fun str(key: String): String = if (!json.isNull(key)) json.optString(key, "") else ""
        // A fee of 0 becomes null, so statusLine uses its "not yet announced" wording instead of
        // showing a zero amount.
        fun lng(key: String): Long? =
            if (!json.isNull(key) && json.has(key)) json.optLong(key).takeIf { it > 0 } else null
        // Unlike lng, this keeps zero and negative values. For example, days_to_due 0 stays 0.
        fun int(key: String): Int? = if (!json.isNull(key) && json.has(key)) json.optInt(key) else null

        return Online(
            state = when (json.optString("state", "ACTIVE").uppercase()) {
                "DUE_SOON" -> OnlineState.DUE_SOON
                "GRACE" -> OnlineState.GRACE
                "SUSPENDED" -> OnlineState.SUSPENDED
                else -> OnlineState.ACTIVE
            },
            paidUntil = str("paid_until"),
            suspendAt = str("suspend_at"),
            feeToman = lng("fee_toman"),
            daysToDue = int("days_to_due"),
            daysToSuspend = int("days_to_suspend"),
        )
    }

    /** In-app payment is offered only when not limited and the fee is due, overdue or suspended. */
    fun canPayInApp(o: Online, isLimited: Boolean): Boolean =
        !isLimited && o.state in setOf(
            OnlineState.DUE_SOON, OnlineState.GRACE, OnlineState.SUSPENDED)

    /** Short status line about the online fee, or null when online access is not required. */
    fun statusLine(o: Online, date: (String) -> String, money: (Long) -> String): String? {
        if (!o.required) return null
        val fee = o.feeToman?.let { "مبلغ امسال: ${money(it)}." }
            ?: "مبلغ امسال هنوز اعلام نشده است."
        // An empty or blank paid_until is never passed to the date formatter; a dash is shown
        // instead.
        val paidUntil = if (o.paidUntil.isNotBlank()) date(o.paidUntil) else "—"
        return when (o.state) {
            OnlineState.ACTIVE ->
                "دسترسی آنلاین (همگام‌سازی) تا $paidUntil پرداخت شده است."
            OnlineState.DUE_SOON ->
                "هزینه‌ی سالانه‌ی زیرساخت در $paidUntil سررسید می‌شود. $fee"
            // Without a suspend date, the GRACE text leaves out both the deadline and the fee.
            OnlineState.GRACE ->
                if (o.suspendAt.isNotBlank())
                    "هزینه‌ی سالانه سررسید شده است. تا ${date(o.suspendAt)} مهلت دارید؛ " +
                        "پس از آن همگام‌سازی متوقف می‌شود. $fee"
                else "هزینه‌ی سالانه سررسید شده است. پس از اعلام مبلغ، مهلت پرداخت اطلاع داده می‌شود."
            OnlineState.SUSPENDED ->
                "دسترسی آنلاین معلق است: همگام‌سازی بین گوشی‌ها متوقف شده، " +
                    "ولی مجوز و اطلاعات شما سر جایش است. $fee"
            // This branch cannot be reached after the required check above, but the when must
            // cover every enum value.
            OnlineState.NOT_REQUIRED -> null
        }
    }

    /** Error detail that comes with a 403 when online access is suspended. */
    const val ONLINE_SUSPENDED = "ONLINE_ACCESS_SUSPENDED"
    const val SYNC_SUSPENDED_MESSAGE =
        "همگام‌سازی متوقف است، چون هزینه‌ی سالانه‌ی زیرساخت پرداخت نشده. " +
            "برنامه روی همین گوشی با اطلاعات خودش کار می‌کند و چیزی پاک نمی‌شود. " +
            "مدیر یا شریک از صفحه‌ی «اشتراک» می‌تواند پرداخت کند؛ پس از پرداخت، " +
            "همگام‌سازی ادامه پیدا می‌کند."

    /**
     * Both checks must match. A 403 with any other detail, or this detail with any other code, is
     * not treated as a suspension, and the detail comparison is case-sensitive.
     */
    fun isOnlineSuspended(code: Int, detail: String?): Boolean =
        code == 403 && detail == ONLINE_SUSPENDED
}

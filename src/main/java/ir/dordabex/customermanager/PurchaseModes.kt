/*
 * Turns a purchase-actions JSON payload into typed records, picks one purchase mode from them, and
 * supplies the Persian titles, button labels and messages for that mode. `parse` builds `Actions`,
 * and `mode` reads its action list together with whether a license key is present. `showReferral`,
 * `showPromo`, `title`, `subscriptionButton` and `directSaleHint` then branch on the resulting
 * `Mode`. `licenseKeyOf` reads a purchase result, `cashPrice` applies the cash discount, and
 * `reasonMessage` and `errorText` map server codes to text. The object holds no mutable state; it
 * has only constants and functions of their arguments.
 */
package ir.dordabex.customermanager

import org.json.JSONObject

/**
 * Purchase decision logic: parsing the purchase actions payload, choosing the
 * purchase mode and the Persian texts shown for it.
 */
object PurchaseModes {

    /**
     * NOTHING covers two cases: no actions payload at all, and a payload that lists none of the
     * known actions.
     */
    enum class Mode { NEW_PURCHASE, PAY_INSTALLMENT, RENEW, UPGRADE, RENEW_OR_UPGRADE, NOTHING }

    /**
     * The open installment from the payload's `installment` object; `subscriptionButton` shows its
     * `number` in Persian digits.
     */
    data class Installment(
        val orderId: String,
        val number: Int,
        val amountToman: Long,
        val dueAt: String,
        val overdue: Boolean,
    )

    /**
     * One entry of the payload's `renew.plans` array.
     */
    data class RenewPlan(
        val code: String,
        val name: String,
        val annualPriceToman: Long,
        val current: Boolean,
    )

    /**
     * Built only by `parse`. Missing string keys become empty strings, missing numbers become 0
     * and missing booleans become false, because every field is read with an opt getter.
     */
    data class Actions(
        val status: String,
        val planCode: String,
        val termType: String,
        val actions: List<String>,
        val reason: String?,
        val installment: Installment?,
        val renewAvailableFrom: String?,
        val renewPlans: List<RenewPlan>,
        /** Cash discount percent from `cash_discount_percent`, [DEFAULT_CASH_DISCOUNT] when absent. */
        val cashDiscountPercent: Int,
    )

    /**
     * Missing keys never throw here. The `getString` and `getJSONObject` calls on array elements
     * can still throw `JSONException` when an element is absent or has the wrong type.
     */
    fun parse(o: JSONObject): Actions {
        val acts = o.optJSONArray("actions")
        val inst = o.optJSONObject("installment")
        val renew = o.optJSONObject("renew")
        /**
         * `plans` is looked up only inside `renew`, so a payload without a `renew` object yields
         * an empty `renewPlans` list.
         */
        val plans = renew?.optJSONArray("plans")
        /**
         * `?: 0` turns an absent array into an empty range, so the `!!` inside each map only runs
         * when the array exists. For `reason` and `renewAvailableFrom`, both blank text and the
         * literal text "null" become a Kotlin null.
         */
        return Actions(
            status = o.optString("status"),
            planCode = o.optString("plan_code"),
            termType = o.optString("term_type"),
            actions = (0 until (acts?.length() ?: 0)).map { acts!!.getString(it) },
            reason = o.optString("reason").takeIf { it.isNotBlank() && it != "null" },
            installment = inst?.let {
                // Created only when `installment` is a JSON object; any other value leaves the
                // field null.
                Installment(
                    orderId = it.optString("order_id"),
                    number = it.optInt("installment_no"),
                    amountToman = it.optLong("amount_toman"),
                    dueAt = it.optString("due_at"),
                    overdue = it.optBoolean("overdue"),
                )
            },
            renewAvailableFrom = renew?.optString("available_from")?.takeIf { it.isNotBlank() && it != "null" },
            renewPlans = (0 until (plans?.length() ?: 0)).map { i ->
                val p = plans!!.getJSONObject(i)
                // `current` defaults to false when the key is missing.
                RenewPlan(
                    code = p.optString("plan_code"),
                    name = p.optString("plan_name"),
                    annualPriceToman = p.optLong("annual_price_toman"),
                    current = p.optBoolean("current"),
                )
            },
            cashDiscountPercent = o.optInt("cash_discount_percent", DEFAULT_CASH_DISCOUNT),
        )
    }

    /**
     * Applied when `cash_discount_percent` is absent or not numeric. In `cashPrice`, integer
     * division rounds the discount down: cashPrice(999, 10) = 999 − 9990/100 = 999 − 99 = 900, and
     * a percent of 150 is clamped to 100, giving 0.
     */
    const val DEFAULT_CASH_DISCOUNT = 10

    /** Cash price after the cash discount; the percent is clamped to 0..100. */
    fun cashPrice(listPrice: Long, percent: Int): Long =
        listPrice - (listPrice * percent.coerceIn(0, 100)) / 100

    /**
     * The license key carried by a purchase result (`license.license_key`),
     * or null when the payload doesn't include one:
     * `{"license":{"license_key":"TS-…"}}` → `TS-…`.
     */
    fun licenseKeyOf(result: JSONObject): String? {
        // A missing `license` object short-circuits the chain to null, and a missing key gives "".
        // Trimming means a key made only of whitespace counts as absent.
        val key = result.optJSONObject("license")
            ?.optString("license_key", "")
            ?.trim()
        // Both empty text and the text "null" are reported as no key.
        return key?.takeIf { it.isNotEmpty() && it != "null" }
    }

    /**
     * Mode decision. Branch order matters:
     *   !licenseKey              → NEW_PURCHASE
     *   !data                    → NOTHING
     *   PAY_INSTALLMENT action   → PAY_INSTALLMENT
     *   renew && upgrade         → RENEW_OR_UPGRADE
     *   renew                    → RENEW
     *   upgrade                  → UPGRADE
     *   else                     → NOTHING
     */
    fun mode(hasLicenseKey: Boolean, a: Actions?): Mode {
        // Without a license key the actions payload is ignored completely, even when it is
        // present.
        if (!hasLicenseKey) return Mode.NEW_PURCHASE
        if (a == null) return Mode.NOTHING
        // The matches are exact and case-sensitive, so "renew" in lowercase counts as no action.
        val hasRenew = a.actions.contains("RENEW")
        val hasUpgrade = a.actions.contains("UPGRADE")
        val hasPayInstallment = a.actions.contains("PAY_INSTALLMENT")
        // PAY_INSTALLMENT is checked first, so an open installment hides renewal and upgrade. For
        // example, ["RENEW", "UPGRADE", "PAY_INSTALLMENT"] gives PAY_INSTALLMENT, while
        // ["UPGRADE", "RENEW"] gives RENEW_OR_UPGRADE.
        return when {
            hasPayInstallment -> Mode.PAY_INSTALLMENT
            hasRenew && hasUpgrade -> Mode.RENEW_OR_UPGRADE
            hasRenew -> Mode.RENEW
            hasUpgrade -> Mode.UPGRADE
            else -> Mode.NOTHING
        }
    }

    /** Only purchase entry cards expose the marketer field; renew/upgrade do not. */
    fun showReferral(m: Mode): Boolean = m == Mode.NEW_PURCHASE

    /**
     * Returns either a normalised code or an empty string, never null, so callers can test the
     * result with `isBlank`.
     */
    fun cleanDirectSaleCode(raw: String?): String {
        val normalized = raw.orEmpty().trim().uppercase()
        // The input is trimmed and upper-cased before it is matched, and must then be 2–40
        // characters of A–Z, 0–9 or hyphen. For example, " ab-12 " gives "AB-12", while "a" (too
        // short) and "AB_12" (underscore) give "".
        return normalized.takeIf { it.matches(Regex("^[A-Z0-9-]{2,40}$")) }.orEmpty()
    }

    const val DIRECT_SALE_BUTTON = "استفاده از این کد"

    /** Persian digits of the 30-day renewal window. */
    private const val RENEW_WINDOW_FA = "۳۰"

    fun directSaleHint(m: Mode, code: String): String? {
        // The hint is shown only for NEW_PURCHASE, the same rule `showReferral` uses, and only
        // when a code exists. Any other mode, or a blank code, gives null.
        if (!showReferral(m) || code.isBlank()) return null
        // The code is placed on its own line after the two explanatory sentences.
        return "اگر بازاریاب یا نماینده‌ای شما را معرفی کرده، کد او را وارد کنید. " +
            "اگر بازاریابی ندارید، از کد فروش مستقیم شرکت استفاده کنید:\n$code"
    }

    /** Promo code field on the purchase entry cards: purchase, renewal and upgrade. */
    fun showPromo(m: Mode): Boolean = setOf(Mode.NEW_PURCHASE, Mode.RENEW, Mode.UPGRADE,
        Mode.RENEW_OR_UPGRADE).contains(m)

    /**
     * `when` is exhaustive over `Mode`, so adding an enum value fails to compile until it gets a
     * title here and in `subscriptionButton`.
     */
    fun title(m: Mode) = when (m) {
        Mode.NEW_PURCHASE -> "خرید اشتراک"
        Mode.PAY_INSTALLMENT -> "پرداخت قسط"
        Mode.RENEW -> "تمدید اشتراک"
        Mode.UPGRADE -> "ارتقای اشتراک"
        Mode.RENEW_OR_UPGRADE -> "تمدید یا ارتقا"
        Mode.NOTHING -> "اشتراک"
    }

    /**
     * The subscription button label: terminal mode → "تمدید و ارتقا"; a single
     * available action → its own verb; both available → "تمدید یا ارتقای اشتراک".
     */
    fun subscriptionButton(m: Mode, a: Actions?): String {
        // The labels mostly match `title`. The exceptions are PAY_INSTALLMENT, which adds the
        // installment number, RENEW_OR_UPGRADE, which uses a longer wording, and NOTHING, which
        // gets a combined renew-and-upgrade label instead of the neutral title.
        return when (m) {
            Mode.NEW_PURCHASE -> "خرید اشتراک"
            // When `a` or its installment is null, the suffix is empty and `trim` drops the
            // trailing space, so the label falls back to the bare verb. With installment number 3,
            // the number is appended in Persian digits.
            Mode.PAY_INSTALLMENT -> "پرداخت قسط ${a?.installment?.let { PersianDigits.of(it.number) }.orEmpty()}".trim()
            Mode.RENEW -> "تمدید اشتراک"
            Mode.UPGRADE -> "ارتقای اشتراک"
            Mode.RENEW_OR_UPGRADE -> "تمدید یا ارتقای اشتراک"
            Mode.NOTHING -> "تمدید و ارتقا"
        }
    }

    /**
     * Explain why there is nothing to actually buy. Known server reason codes
     * get their own text; anything else gets a generic message.
     */
    fun reasonMessage(reason: String?, renewFrom: String?): String = when (reason) {
        "RENEW_NOT_YET" -> "تمدید از ۳۰ روز پیش از پایان اشتراک ممکن می‌شود" +
            (renewFrom?.let { " (از ${it.take(10)})." } ?: ".")
        "NOTHING_TO_DO" -> "اشتراک شما دائمی و در بالاترین پلن است. کاری برای خرید نمانده است."
        "LICENSE_SUSPENDED" -> "این لایسنس معلق شده است. برای فعال‌سازی دوباره با پشتیبانی تماس بگیرید."
        "LICENSE_REVOKED" -> "این لایسنس باطل شده است. برای راهنمایی با پشتیبانی تماس بگیرید."
        else -> "در حال حاضر کاری برای خرید از داخل برنامه ممکن نیست. با پشتیبانی تماس بگیرید."
    }

    /** Persian text for known purchase error codes; null for any other code. */
    fun errorText(code: String): String? = when (code) {
        "PAYMENT_GATEWAY_NOT_CONFIGURED" -> "درگاه پرداخت فعلاً در دسترس نیست. لطفاً بعداً تلاش کنید."
        "FULL_ROLE_REQUIRED" -> "خرید، تمدید و ارتقای پلن گروهی فقط با حساب مدیر یا شریک ممکن است."
        "WORKSPACE_SESSION_REQUIRED" -> "خرید، تمدید و ارتقای پلن گروهی فقط با حساب مدیر یا شریک ممکن است."
        "TERMS_NOT_ACCEPTED" -> "برای ادامه، شرایط استفاده را بپذیرید."
        "TERMS_REQUIRED" -> "برای ادامه، شرایط استفاده را بپذیرید."
        "TERMS_VERSION_MISMATCH" -> "متن شرایط استفاده عوض شده است. پنجره را ببندید و دوباره باز کنید."
        "INFRA_FEE_ALREADY_PAID_AHEAD" -> "هزینه‌ی سالانه‌ی این اشتراک از قبل پرداخت شده است."
        "INFRA_FEE_NOT_ANNOUNCED" -> "مبلغ هزینه‌ی سالانه‌ی امسال هنوز اعلام نشده است. تا اعلام مبلغ، دسترسی آنلاین معلق نمی‌شود."
        "INFRA_FEE_NOT_DUE_YET" -> "پرداخت هزینه‌ی سالانه از ۳۰ روز پیش از سررسید ممکن می‌شود."
        "PAYMENT_IN_PROGRESS" -> "پرداخت قبلی شما همین حالا در حال ثبت است. چند دقیقه‌ی دیگر وضعیت اشتراک را ببینید."
        "REFERRAL_CODE_REQUIRED" -> "کد بازاریاب اجباری است."
        "REFERRAL_CODE_INVALID" -> "کد بازاریاب درست نیست."
        "ONLINE_ACCESS_SUSPENDED" -> "همگام‌سازی متوقف است، چون هزینه‌ی سالانه‌ی زیرساخت پرداخت نشده. برنامه روی همین گوشی با اطلاعات خودش کار می‌کند و چیزی پاک نمی‌شود. مدیر یا شریک از صفحه‌ی «اشتراک» می‌تواند پرداخت کند؛ پس از پرداخت، همگام‌سازی ادامه پیدا می‌کند."
        "LICENSE_DEVICE_OR_SESSION_REQUIRED" -> "این گوشی روی لایسنس فعال نیست. از «اشتراک ← دستگاه‌ها» یا «فعال‌سازی» گوشی را ثبت کنید و دوباره امتحان کنید."
        "LICENSE_HAS_OPEN_INSTALLMENT" -> "قسط پرداخت‌نشده‌ای دارید. اول قسط را بپردازید، بعد ارتقا یا تمدید ممکن می‌شود."
        "NO_OPEN_INSTALLMENT" -> "قسط بازی برای پرداخت نمانده است."
        "DEVICE_NOT_ACTIVE" -> "این گوشی روی لایسنس فعال نیست. از «اشتراک ← دستگاه‌ها» یا «فعال‌سازی» گوشی را ثبت کنید و دوباره امتحان کنید."
        "WRONG_LICENSE" -> "این حساب مال لایسنس دیگری است. یک بار خارج و دوباره وارد شوید."
        "PROMOTION_NOT_FOUND" -> "کد تخفیف پیدا نشد."
        "PROMOTION_INACTIVE" -> "این کد تخفیف الان معتبر نیست."
        "PROMOTION_NOT_STARTED" -> "این کد تخفیف الان معتبر نیست."
        "PROMOTION_EXPIRED" -> "این کد تخفیف الان معتبر نیست."
        "PROMOTION_USAGE_LIMIT_REACHED" -> "ظرفیت این کد تخفیف تمام شده است."
        "PROMOTION_PLAN_MISMATCH" -> "این کد تخفیف برای این پلن نیست."
        "PROMOTION_TERM_MISMATCH" -> "این کد تخفیف برای این پلن نیست."
        "RENEW_PLAN_NOT_ALLOWED" -> "در تمدید فقط همین پلن یا پلن بالاتر را می‌شود انتخاب کرد."
        "RENEW_SOURCE_CHANGED" -> "وضعیت لایسنس عوض شده است. صفحه را ببندید و دوباره باز کنید."
        "RENEW_NOT_YET" -> "هنوز زود است؛ تمدید از ۳۰ روز پیش از پایان اشتراک ممکن می‌شود."
        "INFRA_FEE_NOT_APPLICABLE" -> "هزینه‌ی سالانه‌ی زیرساخت فقط برای پلن گروهی دائمی است."
        "UPGRADE_NOT_ELIGIBLE" -> "این پلن برای ارتقا مجاز نیست. تنزل پلن ممکن نیست."
        "UPGRADE_SOURCE_NOT_ACTIVE" -> "وضعیت لایسنس عوض شده است. صفحه را ببندید و دوباره باز کنید."
        "UPGRADE_SOURCE_CHANGED" -> "وضعیت لایسنس عوض شده است. صفحه را ببندید و دوباره باز کنید."
        "UPGRADE_LICENSE_NOT_ACTIVE" -> "وضعیت لایسنس عوض شده است. صفحه را ببندید و دوباره باز کنید."
        "UPGRADE_LICENSE_NOT_FULLY_PAID" -> "قسط پرداخت‌نشده‌ای دارید. اول قسط را بپردازید، بعد ارتقا یا تمدید ممکن می‌شود."
        "UPGRADE_NOT_HIGHER_TIER" -> "این پلن برای ارتقا مجاز نیست. تنزل پلن ممکن نیست."
        "LICENSE_REVOKED" -> "این لایسنس باطل شده است. با پشتیبانی تماس بگیرید."
        else -> null
    }
}

package ir.dordabex.customermanager

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * قواعد نمایشی تمدید اشتراک: متن‌های وضعیت لایسنس، روزهای باقی‌مانده و بانر تمدید.
 */
object RenewalRules {

    /** پیام ورود کارمند وقتی اشتراک تعمیرگاه پایان یافته یا تعلیق شده است. */
    const val STAFF_LOGIN_BLOCKED =
        "اشتراک این تعمیرگاه به پایان رسیده یا تعلیق شده است. تا زمانی که مدیر یا شریک اشتراک را تمدید نکند،\u060c ورود کارمند ممکن نیست."

    /** همگام‌سازی ابری به‌دلیل انقضا/تعلیق متوقف شده (کد خطای `LICENSE_NOT_ACTIVE`). */
    const val LICENSE_NOT_ACTIVE = "LICENSE_NOT_ACTIVE"
    const val SYNC_LICENSE_INACTIVE_MESSAGE =
        "همگام‌سازی متوقف است، چون اشتراک به پایان رسیده یا تعلیق شده است. اطلاعات روی همین گوشی می‌ماند و چیزی پاک نمی‌شود. مدیر یا شریک از صفحه‌ی «اشتراک» می‌تواند تمدید یا پرداخت کند؛ پس از آن همگام‌سازی ادامه پیدا می‌کند."

    /** پاسخ ۴۰۳ همراه با `LICENSE_NOT_ACTIVE` یعنی لایسنس فعال نیست. */
    fun isLicenseInactive(code: Int, detail: String?): Boolean =
        code == 403 && detail == LICENSE_NOT_ACTIVE

    /**
     * Blank or year-9999 expiry counts as permanent and is never parsed.
     */
    private fun isPermanent(expiryIso: String): Boolean =
        expiryIso.isBlank() || expiryIso.contains("9999-12-31")

    private fun parseDay(iso: String): Long? = try {
        // A fresh formatter is built on each call rather than sharing one, since SimpleDateFormat
        // is not thread-safe.
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .parse(iso.take(10))?.time
    } catch (_: Exception) {
        null
    }

    /** روز تقویمی تا انقضاء (منفی = گذشته؛ null = دائمی/نامعلوم). */
    fun daysLeft(expiryIso: String, nowMillis: Long): Long? {
        if (isPermanent(expiryIso)) return null
        val expiry = parseDay(expiryIso) ?: return null
        // Now is formatted and reparsed so its time of day drops out. At 18:00 on the expiry date
        // itself, this gives 0 rather than a negative value.
        val today = parseDay(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(nowMillis))
            ?: return null
        // Both values are local midnights, so a daylight-saving shift leaves a 23- or 25-hour gap,
        // and rounding still gives whole days: 23h / 24h = 0.96 rounds to 1.
        return Math.round((expiry - today) / 86_400_000.0)
    }

    /** «N روز باقی مانده» فارسی. */
    fun remainingText(expiryIso: String, nowMillis: Long): String {
        // Checked before daysLeft because a null there covers both permanent and unreadable dates,
        // and only this check tells them apart.
        if (isPermanent(expiryIso)) return "اعتبار دائمی"
        val d = daysLeft(expiryIso, nowMillis)
        return when {
            d == null -> "قابل محاسبه نیست"
            d > 0 -> "${PersianDateUtils.toPersianDigits(d.toString())} روز باقی مانده"
            d == 0L -> "امروز منقضی می‌شود"
            else -> "منقضی شده"
        }
    }

    /** دو خط وضعیت لایسنس: برای REVOKED/SUSPENDED متن ثابت، وگرنه تاریخ انقضا و روزهای باقی‌مانده. */
    fun statusLines(status: String, expiryIso: String, nowMillis: Long): Pair<String, String> = when (status) {
        "REVOKED" -> REVOKED_LINE to REVOKED_DETAIL
        "SUSPENDED" -> SUSPENDED_LINE to SUSPENDED_DETAIL
        else -> expiryLine(expiryIso) to remainingText(expiryIso, nowMillis)
    }

    const val REVOKED_LINE = "این لایسنس باطل شده و اعتباری ندارد"
    const val REVOKED_DETAIL = "امکانات اشتراکی روی این لایسنس بسته است. برای خرید تازه یا هر پرسشی با پشتیبانی تماس بگیرید."
    const val SUSPENDED_LINE = "این لایسنس معلق است"
    const val SUSPENDED_DETAIL = "تا رفع تعلیق (مثلاً پرداخت قسط معوق) امکانات اشتراکی بسته است. اطلاعات روی گوشی می‌ماند."

    /** خط تاریخ انقضا؛ اگر تاریخ خوانده نشود، ده نویسهٔ اول همان متن نمایش داده می‌شود. */
    fun expiryLine(expiryIso: String): String {
        if (isPermanent(expiryIso)) return "اشتراک دائمی"
        val ms = parseDay(expiryIso) ?: return "تاریخ انقضا: ${PersianDateUtils.toPersianDigits(expiryIso.take(10))}"
        return "تاریخ انقضا: ${PersianDateUtils.format(ms)}"
    }

    /** بانر تمدید فقط برای یادآوری ANNUAL_RENEW با لایسنس فعال؛ حالت محدود نمایش نمی‌دهد. */
    fun showRenewBanner(noticeKind: String, licenseStatus: String, isLimited: Boolean): Boolean =
        noticeKind == NOTICE_ANNUAL_RENEW && licenseStatus == "ACTIVE" && !isLimited

    const val NOTICE_ANNUAL_RENEW = "ANNUAL_RENEW"

    /** متن بانر «X روز تا پایان اشتراک — ...»؛ بدون روزشمار سرور، یک روز به شمار محلی افزوده می‌شود. */
    fun barText(localDaysLeft: Long, noticeKind: String?, noticeDaysLeft: Int?, isLimited: Boolean): String {
        val days = if (noticeKind == NOTICE_ANNUAL_RENEW && noticeDaysLeft != null) {
            noticeDaysLeft.toLong()
        } else {
            // Without a server count, local 4 days shows as 5.
            localDaysLeft + 1
        }
        val action = if (isLimited) "تمدید با مدیر یا شریک است" else "برای تمدید بزنید"
        return "${PersianDateUtils.toPersianDigits(days.toString())} روز تا پایان اشتراک — $action"
    }

    /** دکمهٔ لغو فقط وقتی متن آن خالی نباشد نمایش داده می‌شود. */
    fun showCancelButton(cancelText: String): Boolean = cancelText.isNotBlank()

    /** متن یادآوری سرور با ارقام فارسی. */
    fun noticeText(serverMessage: String): String = PersianDateUtils.toPersianDigits(serverMessage)
}

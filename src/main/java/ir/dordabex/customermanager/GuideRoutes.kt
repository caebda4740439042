package ir.dordabex.customermanager

/**
 * مسیرهای مجاز «راهنمای جامع» و نگاشت صفحه‌های برنامه به بخش‌های آن.
 */
object GuideRoutes {

    /** بخش‌های اصلی راهنما. */
    val SECTIONS = setOf(
        "home", "workflow", "customers", "intake", "appointments", "reminders", "sms",
        "caller", "assistant", "reports", "repair", "diag", "backup", "team", "checklist"
    )

    /** لنگرهای مجاز داخل هر بخش. */
    val ANCHORS: Map<String, Set<String>> = mapOf(
        "home" to setOf("day-review"),
        "repair" to setOf("invoice", "repair-center", "delivery"),
        "backup" to setOf("restore", "coverage"),
        "reminders" to setOf("settings"),
        "appointments" to setOf("tips"),
        "diag" to setOf("rules"),
        "team" to setOf("members"),
        "caller" to setOf("setup"),
        "assistant" to setOf("safe-use"),
        "reports" to setOf("list"),
        "intake" to setOf("after-intake"),
        "sms" to setOf("composer", "permission")
    )

    /** نام سادهٔ کلاس هر Activity به مسیر راهنمای همان صفحه. */
    val SCREENS = mapOf(
        "DashboardActivity" to "home",
        "DayReviewActivity" to "home/day-review",
        "DayReviewCalendarActivity" to "home/day-review",
        "MainActivity" to "customers",
        "CustomerDetailActivity" to "customers",
        "AddEditCustomerActivity" to "customers",
        "AddEditVehicleActivity" to "customers",
        "AddEditServiceActivity" to "customers",
        "AddEditIntakeActivity" to "intake",
        "IntakeListActivity" to "intake/after-intake",
        "IntakeHistoryDetailActivity" to "intake",
        "RepairCenterActivity" to "repair/repair-center",
        "ReadyDeliveryActivity" to "repair/delivery",
        "AppointmentsListActivity" to "appointments",
        "AddEditAppointmentActivity" to "appointments",
        "TodayScheduleActivity" to "appointments",
        "RemindersActivity" to "reminders",
        "SendSmsActivity" to "sms",
        "AiChatActivity" to "assistant",
        "AiSettingsActivity" to "assistant/safe-use",
        "ReportsActivity" to "reports",
        "PerformanceActivity" to "reports",
        "CustomerInsightsActivity" to "reports",
        "FinanceReportActivity" to "reports",
        "DiagBankActivity" to "diag",
        "SettingsActivity" to "backup",
        "SubscriptionActivity" to "team",
        "PurchaseActivity" to "team",
        "DevicesActivity" to "team",
        "ReceiptActivity" to "team",
        "WorkspaceLoginActivity" to "team/members",
        "SetupWizardActivity" to "workflow"
    )

    /** مسیر راهنمای این Activity، یا null. */
    fun forScreen(simpleName: String): String? = SCREENS[simpleName]

    /**
     * آیا `route` (مثلاً `appointments` یا `sms/composer`) یک مسیر
     * تأییدشدهٔ موجود در راهنما است؟
     */
    fun isValidRoute(route: String): Boolean {
        val parts = route.split('/')
        // An empty route, or one with a trailing slash, leaves an empty part that matches no
        // section or anchor, so it is rejected.
        if (parts.size > 2) return false
        if (parts[0] !in SECTIONS) return false
        if (parts.size == 1) return true
        // A section missing from ANCHORS accepts no anchor at all.
        return parts[1] in (ANCHORS[parts[0]] ?: emptySet())
    }

    /** آدرس پایهٔ راهنما (بدون لنگر). */
    const val BASE = "file:///android_asset/guide/"

    /** آدرس فایل نمایهٔ کل راهنما. */
    const val INDEX = BASE + "index.html"

    /**
     * آدرس راهنما با لنگر `route` اگر معتبر باشد؛ در غیر این صورت
     * لنگر `home`.
     */
    fun url(route: String?): String {
        // A null or unknown route falls back to the home section and is never passed through as a
        // fragment.
        if (route != null && isValidRoute(route)) {
            return BASE + "index.html#" + route
        }
        return BASE + "index.html#home"
    }

    /**
     * فقط `index.html` و فونت `vazirmatn-sub.woff2` مستقیماً زیر [BASE]
     * مجازند.
     */
    fun isAllowedUrl(url: String): Boolean {
        if (!url.startsWith(BASE)) return false
        // The fragment and query are dropped before checking, so BASE + "index.html#sms/composer"
        // reduces to "index.html" and passes.
        val path = url.substring(BASE.length).substringBefore('#').substringBefore('?')
        // Slashes, backslashes, ".." and percent escapes are refused, so no nested or encoded path
        // can name any other file under the asset folder.
        return !path.contains("..") && !path.contains('/') && !path.contains('\\') &&
            !path.contains('%') &&
            (path == "index.html" || path == "vazirmatn-sub.woff2")
    }
}

package ir.dordabex.customermanager

import android.content.Context
import java.util.Calendar

/**
 * Stores the customer-facing reminder settings.
 *
 * Template placeholders: {نام} {خودرو} {خدمت} {ماه} {کیلومتر} {تعمیرگاه}
 */
object ReminderPrefs {

    private const val PREFS_NAME      = "reminder_prefs"
    private const val KEY_AUTO_SEND   = "auto_send"
    private const val KEY_TEMPLATE    = "message_template"

    /** Preset send times (minutes after midnight), 09:00 – 19:00 in 30-minute steps. Default 10:30. */
    const val DEFAULT_SEND_MINUTES = 630

    /**
     * 540..1140 step 30 gives 21 options. Both 9:00 and 19:00 are included because the range is
     * inclusive.
     */
    val SEND_TIME_OPTIONS: List<Int> = (9 * 60..19 * 60 step 30).toList()

    private const val KEY_SEND_MINUTES = "send_minutes"

    // ── Workshop switch ───────────────────────────────────────────────────────

    fun isAutoSendEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_SEND, false)

    /** Time of day (minutes after midnight) the daily dispatch fires. Default 10:30. */
    fun getSendMinutes(context: Context): Int {
        val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_SEND_MINUTES, DEFAULT_SEND_MINUTES)
        // A stored value off the 30-minute grid, such as 645, reads back as the default 630
        // (10:30) instead of being used.
        return if (stored in SEND_TIME_OPTIONS) stored else DEFAULT_SEND_MINUTES
    }

    fun setSendMinutes(context: Context, minutes: Int) {
        // Throws IllegalArgumentException for any value not in SEND_TIME_OPTIONS, such as 545.
        // Callers must pick from the list.
        require(minutes in SEND_TIME_OPTIONS)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_SEND_MINUTES, minutes).apply()
    }

    /** Renders minutes-after-midnight as a Persian-digit clock time, e.g. "۹:۰۰". */
    fun formatTime(minutes: Int): String =
        PersianDateUtils.toPersianDigits(String.format("%d:%02d", minutes / 60, minutes % 60))

    // ── Predicted mileage forecast ────────────────────────────────────────────

    /** On by default. */
    fun isPredictedMileageEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PREDICTED_MILEAGE, true)

    fun setPredictedMileageEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PREDICTED_MILEAGE, enabled).apply()
    }

    /** The stored km-per-day band, or the default band when the stored one is invalid. */
    fun getRateBounds(context: Context): MileagePredictor.RateBounds {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val low = prefs.getInt(KEY_RATE_MIN, 1)
        val high = prefs.getInt(KEY_RATE_MAX, 1500)
        // Repeats the checks in setRateBounds, so a bad stored pair yields the whole default band,
        // never one bound of it. When nothing is stored, the fallbacks 1 and 1500 are used.
        if (low < 1 || high <= low || high > RATE_LIMIT_CEILING) return MileagePredictor.RateBounds.DEFAULT
        return MileagePredictor.RateBounds(low.toDouble(), high.toDouble())
    }

    /**
     * Validates and stores the band. Returns an error message, or null on success.
     */
    fun setRateBounds(context: Context, min: Int, max: Int): String? = when {
        min < 1 -> "حداقل باید دست‌کم ۱ کیلومتر در روز باشد"
        max <= min -> "حداکثر باید از حداقل بزرگ‌تر باشد"
        max > RATE_LIMIT_CEILING ->
            "حداکثر نباید از ${PersianDateUtils.toPersianDigits(RATE_LIMIT_CEILING.toString())} کیلومتر در روز بیشتر باشد"
        else -> {
            // Both bounds go through one editor, so min and max are committed together.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(KEY_RATE_MIN, min)
                .putInt(KEY_RATE_MAX, max)
                .apply()
            null
        }
    }

    /**
     * Routine-service interval in kilometres; falls back to the default when out of range.
     */
    fun getServiceIntervalKm(context: Context): Int {
        val km = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_SERVICE_INTERVAL, DEFAULT_SERVICE_INTERVAL_KM)
        // Both ends of SERVICE_INTERVAL_RANGE are accepted. Anything else, including a stored 0,
        // reads as 10,000.
        return if (km in SERVICE_INTERVAL_RANGE) km else DEFAULT_SERVICE_INTERVAL_KM
    }

    /** Returns an error message, or null on success. */
    fun setServiceIntervalKm(context: Context, km: Int): String? {
        if (km !in SERVICE_INTERVAL_RANGE) {
            return "فاصله سرویس باید بین ۱٬۰۰۰ و ۵۰٬۰۰۰ کیلومتر باشد"
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_SERVICE_INTERVAL, km).apply()
        return null
    }

    fun setAutoSendEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_AUTO_SEND, enabled).apply()
    }

    // ── Message template ──────────────────────────────────────────────────────

    /** Placeholders are {نام}, {خودرو}, {خدمت}, {ماه}, {کیلومتر} and {تعمیرگاه}. */
    fun getTemplate(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var stored = prefs.getString(KEY_TEMPLATE, null)

        // A saved copy of one of the earlier default templates is replaced by the
        // current default. Any other custom template is left untouched.
        if (stored == LEGACY_BUGGY_TEMPLATE || stored == OLD_DEFAULT_TEMPLATE_V1) {
            stored = DEFAULT_TEMPLATE
            // Writing the current default back means later reads find the new text, so the legacy
            // comparison only matches once per install.
            prefs.edit().putString(KEY_TEMPLATE, DEFAULT_TEMPLATE).apply()
        }
        // Null means nothing was ever saved. The default is returned without being written.
        return stored ?: DEFAULT_TEMPLATE
    }

    fun setTemplate(context: Context, template: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_TEMPLATE, template).apply()
    }

    /**
     * Renders the template for one customer.
     *
     * When the default template is in use and the record is reminded by mileage,
     * the mileage template is used instead.
     */
    fun buildMessage(
        context: Context,
        customer: Customer,
        record: ServiceRecord,
        vehicle: Vehicle? = null
    ): String {
        val baseTemplate = getTemplate(context)
        // The mileage template only replaces the stored template when it is exactly
        // DEFAULT_TEMPLATE. A custom template is used as is, even for mileage-reminded records.
        val template = if (baseTemplate == DEFAULT_TEMPLATE && record.reminderMode == "MILEAGE")
            DEFAULT_MILEAGE_TEMPLATE
        else baseTemplate

        val workshop = WorkshopPrefs.getWorkshopName(context).trim()
            .ifEmpty { "تعمیرگاه" }
        val months = PersianDateUtils.toPersianDigits(elapsedMonths(record.serviceDate).toString())
        // Zero or negative due mileage leaves {کیلومتر} empty. The space collapse below then
        // removes the gap it leaves.
        val kilometres = if (record.dueMileageKm > 0L) MileageEstimates.formatKm(record.dueMileageKm) else ""

        return template
            .replace("{نام}", customer.name.trim())
            .replace("{خودرو}", vehicle?.model?.trim() ?: "")
            .replace(
                "{خدمت}",
                ReminderRefs.serviceLabel(record).ifEmpty { "خدمات انجام\u200cشده" }
            )
            .replace("{ماه}", months)
            .replace("{کیلومتر}", kilometres)
            .replace("{تعمیرگاه}", workshop)
            // An empty placeholder value leaves doubled spaces behind; collapse them.
            .replace(Regex(" {2,}"), " ")
            .trim()
    }

    /** Whole months between the last service and now; never negative. */
    fun elapsedMonths(lastServiceDate: Long): Int {
        // A zero or negative date gives 0 months.
        if (lastServiceDate <= 0L) return 0
        val start = Calendar.getInstance().apply { timeInMillis = lastServiceDate }
        val now = Calendar.getInstance()
        var months = (now.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 +
            (now.get(Calendar.MONTH) - start.get(Calendar.MONTH))
        // A partial month does not count. Last service on the 20th of January, now the 5th of
        // March: 2 months by calendar month, minus 1, gives 1.
        if (now.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH)) months--
        return months.coerceAtLeast(0)
    }

    private const val KEY_PREDICTED_MILEAGE = "predicted_mileage"
    private const val KEY_RATE_MIN          = "rate_min_km_per_day"
    private const val KEY_RATE_MAX          = "rate_max_km_per_day"

    /** Upper limit accepted for the maximum km-per-day. */
    const val RATE_LIMIT_CEILING = 5_000

    private const val KEY_SERVICE_INTERVAL  = "routine_service_interval_km"
    const val DEFAULT_SERVICE_INTERVAL_KM = 10_000
    val SERVICE_INTERVAL_RANGE = 1_000..50_000

    // Earlier shipped default templates; getTemplate replaces a saved copy of either.
    private const val LEGACY_BUGGY_TEMPLATE =
        "سلام، وقت بخیر. حدود {ماه} ماه از {خدمت} خودروی شما در تعمیرگاه نمونه گذشته است. برای بررسی و حفظ عملکرد مناسب سیستم تعلیق، پیشنهاد می‌کنیم جهت بازدید یا سرویس با ما تماس بگیرید. تعمیرگاه نمونه"
    private const val OLD_DEFAULT_TEMPLATE_V1 =
        "سلام، وقت بخیر. حدود {ماه} ماه از {خدمت} خودروی شما در تعمیرگاه نمونه گذشته است. برای حفظ عملکرد مناسب خودرو، پیشنهاد می‌کنیم زمان سرویس یا بازدید دوره‌ای آن را بررسی کرده و در صورت نیاز با ما تماس بگیرید. تعمیرگاه نمونه"

    const val DEFAULT_TEMPLATE =
        "سلام {نام} عزیز، وقت بخیر. حدود {ماه} ماه از {خدمت} خودروی {خودرو} شما در {تعمیرگاه} گذشته است. برای حفظ عملکرد مناسب خودرو، پیشنهاد می‌کنیم زمان سرویس یا بازدید دوره‌ای آن را بررسی کرده و در صورت نیاز با ما تماس بگیرید. {تعمیرگاه}"

    /** Default template for records reminded by predicted mileage. */
    const val DEFAULT_MILEAGE_TEMPLATE =
        "سلام {نام} عزیز، وقت بخیر. خودروی {خودرو} شما احتمالاً به حدود {کیلومتر} کیلومتر رسیده که زمان {خدمت} آن است. " +
            "برای حفظ عملکرد مناسب خودرو، در صورت نیاز با ما تماس بگیرید. {تعمیرگاه}"
}

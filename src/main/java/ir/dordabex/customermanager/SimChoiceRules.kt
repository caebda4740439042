package ir.dordabex.customermanager

/**
 * قواعد انتخاب سیم برای ارسال پیامک مشتری؛ بدون وابستگی به Android.
 */
object SimChoiceRules {
    /**
     * A choice of 0 means no explicit SIM, so the phone's default SIM is used.
     */
    const val AUTO = 0

    data class Sim(val slot: Int, val subscriptionId: Int, val carrier: String)

    /**
     * Only slots 1 and 2 survive; any other stored value falls back to AUTO.
     */
    fun sanitize(value: Int): Int = if (value in 1..2) value else AUTO

    /**
     * choice is matched against the slot, not subscriptionId; a choice of 0 or below never selects
     * a SIM.
     */
    fun pick(choice: Int, active: List<Sim>): Sim? =
        if (choice <= 0) null else active.firstOrNull { it.slot == choice }

    /**
     * انتخاب صریح فقط وقتی معتبر است که سیم انتخاب‌شده فعلاً فعال باشد.
     */
    fun isUnavailable(choice: Int, active: List<Sim>): Boolean =
        choice > 0 && pick(choice, active) == null

    fun label(choice: Int, active: List<Sim>): String {
        if (choice <= 0) return "خودکار (سیم پیش‌فرض گوشی)"
        // A chosen slot that is not active still shows its number, so the setting remains visible.
        val sim = pick(choice, active) ?: return "سیم $choice (در دسترس نیست)"
        return "سیم ${sim.slot}" + if (sim.carrier.isNotBlank()) " — ${sim.carrier}" else ""
    }

    fun options(active: List<Sim>): List<Pair<Int, String>> =
        buildList {
            // AUTO always comes first, followed by active SIMs ordered by slot.
            add(AUTO to label(AUTO, active))
            active.sortedBy { it.slot }.forEach { add(it.slot to label(it.slot, active)) }
        }

    /**
     * پرسش بار اول فقط وقتی لازم است که هنوز پرسیده نشده، انتخاب روی AUTO باشد،
     * گوشی دست‌کم دو جای سیم داشته باشد و پیامک مستقیم ارسال شود.
     */
    fun shouldAskFirstTime(asked: Boolean, choice: Int, phoneSlots: Int, sendsDirectly: Boolean): Boolean =
        !asked && sanitize(choice) == AUTO && phoneSlots >= 2 && sendsDirectly

    const val FIRST_TIME_TITLE = "سیم‌کارت ارسال پیامک"

    const val FIRST_TIME_TEXT =
        "این گوشی دو جای سیم‌کارت دارد. پیامک‌های مشتریان از کدام سیم‌کارت فرستاده شود؟\n\n" +
            "اگر «خودکار» بماند، همان سیم پیش‌فرض گوشی استفاده می‌شود. بعداً هم از تنظیمات ← " +
            "«سیم‌کارت ارسال پیامک» قابل تغییر است."

    const val UNAVAILABLE_MESSAGE =
        "سیم‌کارت انتخاب‌شده برای پیامک در دسترس نیست؛ در تنظیمات، «سیم‌کارت ارسال پیامک» " +
            "را بررسی کنید"
}

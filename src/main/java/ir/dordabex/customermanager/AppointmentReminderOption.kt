package ir.dordabex.customermanager

/**
 * گزینهٔ زمان یادآوری نوبت، همراه برچسب نمایشی.
 */
enum class AppointmentReminderOption(val label: String) {
    /**
     * The labels are display text only; the enum itself holds no times.
     */
    NONE("بدون یادآوری"),
    DAY_BEFORE("روز قبل، ساعت ۱۸:۰۰"),
    SAME_DAY_MORNING("ساعت ۷:۳۰ صبح همان روز")
}

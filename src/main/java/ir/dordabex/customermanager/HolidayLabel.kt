package ir.dordabex.customermanager

/**
 * Persian label/detail of a day. Also notes when a day's date is approximate
 * (a calculated lunar date may differ from the official calendar).
 */
object HolidayLabel {

    /** Short one-line title: the Friday marker followed by the day's titles. */
    fun title(info: HolidayCalendar.DayInfo): String {
        val parts = mutableListOf<String>()
        // A Friday with no titles gives just the Friday marker, and a non-Friday day with no
        // titles gives an empty string.
        if (info.isFriday) parts += "جمعه"
        parts += info.titles
        return parts.joinToString(" · ")
    }

    /** Multi-line detail; empty for days that are not holidays. */
    fun detail(info: HolidayCalendar.DayInfo): String {
        // Non-holiday days return an empty string, even when they have titles.
        if (!info.isHoliday) return ""
        // The combined case must be checked before the plain official one, or official Fridays
        // would lose the Friday wording.
        val kind = when {
            info.isOfficialHoliday && info.isFriday -> "تعطیل رسمی و جمعه"
            info.isOfficialHoliday -> "تعطیل رسمی"
            else -> "تعطیل هفتگی"
        }
        // The note begins with its own newline, so it adds a line only for approximate dates.
        val note = if (info.approximate)
            "\nتاریخ این مناسبت قمری و محاسبه\u200cشده است و ممکن است یک روز با تقویم رسمی (بر پایه\u200cی رؤیت هلال) فرق کند."
        else ""
        return title(info) + "\n" + kind + note
    }
}

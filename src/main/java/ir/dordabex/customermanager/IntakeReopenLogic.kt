package ir.dordabex.customermanager

/** منطق خالص بازکردن پذیرش تحویل‌شده — بدون وابستگی به Android. */
object IntakeReopenLogic {

    /**
     * These strings equal the IntakeStatus constant names, so status text compared here must use
     * those exact spellings.
     */
    const val DELIVERED = "DELIVERED"
    const val IN_PROGRESS = "IN_PROGRESS"
    const val READY = "READY"

    /** بازکردن فقط برای پذیرش تحویل‌شده مجاز است. */
    fun canReopen(status: String): Boolean = status == DELIVERED

    /** وضعیت مقصد فقط IN_PROGRESS یا READY است؛ هر انتخاب دیگری null برمی‌گرداند. */
    fun targetStatus(choice: String): String? =
        choice.takeIf { it == IN_PROGRESS || it == READY }

    /**
     * یادآوریِ ارسال‌شده فقط وقتی ارسال‌شده باقی می‌ماند که هدف یادآوری
     * با هدف قبلی کاملاً یکسان باشد.
     */
    fun carriesOverSent(oldSent: Boolean, old: ReminderTarget, new: ReminderTarget): Boolean =
        oldSent && old == new

    /**
     * Data-class equality compares all four fields, so a changed service name alone clears the
     * sent flag.
     */
    data class ReminderTarget(
        val mode: String,
        val dueDate: Long,
        val dueMileageKm: Long,
        val serviceName: String = "",
    )
}

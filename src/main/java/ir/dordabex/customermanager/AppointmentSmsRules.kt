package ir.dordabex.customermanager

/**
 * Pure decision logic for the appointment-confirmation SMS feature: the status model, the per-entry
 * display mapping, the send-result mapping and the retry rule.
 */
object AppointmentSmsRules {
    /**
     * isProblem treats FAILED and NOT_SHOWN as problems; the other three statuses are not.
     */
    enum class Status { SENT, RELAYED, DECLINED, FAILED, NOT_SHOWN }

    const val REASON_NO_PHONE = "شماره‌ی مشتری ثبت نشده است"
    const val REASON_NO_CUSTOMER = "مشتری این نوبت روی گوشی پیدا نشد"
    const val REASON_PERMISSION = "مجوز ارسال پیامک داده نشد"
    const val REASON_SIM = "سیم‌کارت انتخاب‌شده در دسترس نیست"
    const val REASON_BUSY = "پنجره‌ی دیگری باز بود"
    const val REASON_ERROR = "خطا در ارسال"

    data class Entry(val status: Status, val detail: String, val at: Long)

    /** The line shown for an appointment's recorded SMS status, or the "not sent" line when none is recorded. */
    fun text(e: Entry?, timeText: String): String = when (e?.status) {
        /**
         * A missing entry reaches this branch because e?.status is null, so e is non-null in every
         * branch below.
         */
        null -> "پیامک تأیید: ارسال نشده"
        Status.SENT -> "پیامک تأیید: ارسال شد ($timeText)"
        Status.RELAYED -> "پیامک تأیید: به گوشی مدیر سپرده شد ($timeText)"
        Status.DECLINED -> "پیامک تأیید: «عدم ارسال» زده شد ($timeText)"
        /**
         * A blank failure detail falls back to REASON_ERROR, so the reason is never empty.
         */
        Status.FAILED -> "پیامک تأیید: ارسال نشد — ${e.detail.ifBlank { REASON_ERROR }} ($timeText)"
        /**
         * Unlike FAILED, the detail is used as given, so a blank detail leaves nothing after the
         * dash.
         */
        Status.NOT_SHOWN -> "پیامک تأیید: پنجره‌ی ارسال نیامد — ${e.detail} ($timeText)"
    }

    /** Whether the recorded status is a problem (a failed send or a send dialog that was not shown). */
    fun isProblem(e: Entry?): Boolean = e?.status == Status.FAILED || e?.status == Status.NOT_SHOWN

    /** Short toast line for a freshly-recorded result. */
    fun resultToast(status: Status, detail: String): String = when (status) {
        Status.SENT -> "پیامک ارسال شد"
        Status.RELAYED -> "پیامک به گوشی مدیر تعمیرگاه سپرده شد"
        Status.DECLINED -> "پیامک فرستاده نشد"
        Status.FAILED -> "پیامک فرستاده نشد: ${detail.ifBlank { REASON_ERROR }}"
        Status.NOT_SHOWN -> "پیامک تأیید فرستاده نشد: $detail"
    }

    /** Keep retrying only while another dialog is open and tries remain. */
    fun shouldRetry(otherDialogOpen: Boolean, tries: Int, maxTries: Int = 20): Boolean =
        otherDialogOpen && tries < maxTries
}

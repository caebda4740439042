package ir.dordabex.customermanager

/**
 * منطق حذف رکورد/سفارشِ مرتبط با پذیرش و فاکتور — مستقل از اندروید.
 */
object DeleteLinkRules {

    const val RECORD_AND_INTAKE = "حذف سابقه همراه پذیرش و فاکتور مرتبط"
    const val RECORD_ONLY = "حذف فقط سابقه (پذیرش و فاکتور در بایگانی بمانند)"
    const val CANCEL = "انصراف"

    /**
     * This is the dialog order. choiceOf maps back by exact string, so these labels must stay
     * identical.
     */
    val recordOptions = listOf(RECORD_AND_INTAKE, RECORD_ONLY, CANCEL)

    enum class Choice { BOTH, RECORD_ONLY, CANCEL }
    /**
     * Null and any unknown text give CANCEL, so deleting needs an explicit pick.
     */
    fun choiceOf(picked: String?): Choice = when (picked) {
        RECORD_AND_INTAKE -> Choice.BOTH
        RECORD_ONLY -> Choice.RECORD_ONLY
        else -> Choice.CANCEL // انصراف و هرچیز دیگر → کنسل
    }

    /**
     * @param status وضعیت سفارش (مثلاً "DELIVERED")
     * @param convertedServiceRecordId شناسهٔ سابقهٔ تبدیل‌شده؛ ۰ یعنی بدون سابقه
     * @param recordExists آیا سابقهٔ مرجع هنوز وجود دارد؟
     */
    fun isRecordlessDelivered(status: String, convertedServiceRecordId: Long, recordExists: Boolean): Boolean =
        status == "DELIVERED" && convertedServiceRecordId != 0L && !recordExists

    /** برچسب دیالوگ تأیید حذفِ پذیرش/فاکتور. */
    fun intakeLabel(customer: String, model: String, plate: String, deliveredAt: Long, id: Long): String {
        // Blank parts are dropped so no stray " · " appears. If both are blank, "خودرو" is used.
        val car = listOf(model.trim(), plate.trim()).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "خودرو" }
        val cust = customer.trim().ifEmpty { "مشتری" }
        // A deliveredAt of zero or less is shown as having no date.
        val date = if (deliveredAt > 0) PersianDateUtils.format(deliveredAt) else "بدون تاریخ"
        return "پذیرش بی‌سابقه: $cust — $car — تحویل $date (پذیرش ${PersianDateUtils.toPersianDigits(id.toString())})"
    }

    /** دکمهٔ حذفِ بایگانیِ سفارش در نقش محدود پنهان است. */
    fun showArchivedDelete(limited: Boolean): Boolean = !limited
}

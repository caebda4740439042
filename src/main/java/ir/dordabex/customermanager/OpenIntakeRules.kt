package ir.dordabex.customermanager

/**
 * منطق خالص «پذیرشِ تحویل‌نشده» — باز/بسته و تصمیم هشدار/مسدودسازی.
 */
object OpenIntakeRules {

    /** پذیرشی «بسته» است که status آن دقیقاً "DELIVERED" باشد. */
    const val CLOSED_STATUS = "DELIVERED"

    /**
     * Only the exact string counts as closed. An empty value or a different letter case counts as
     * open.
     */
    fun isOpen(status: String): Boolean = status != CLOSED_STATUS

    /**
     * پذیرشِ تازه روی خودرویی که پذیرش باز دارد مسدود می‌شود. نوبت مسدود نمی‌شود و
     * فقط هشدار می‌گیرد.
     */
    fun blocksNewIntake(isNewIntake: Boolean, openIntakeId: Long?): Boolean =
        isNewIntake && openIntakeId != null && openIntakeId > 0

    fun warnsNewAppointment(isNewAppointment: Boolean, openIntakeId: Long?): Boolean =
        isNewAppointment && openIntakeId != null && openIntakeId > 0

    const val BLOCK_TITLE = "این خودرو هم‌اکنون در تعمیرگاه است"

    const val BLOCK_MESSAGE =
        "برای این خودرو پذیرشِ تحویل‌نشده وجود دارد. پذیرش تازه ثبت نمی‌شود؛ پذیرش فعلی را باز کنید."

    const val WARN_MESSAGE =
        "این خودرو هم‌اکنون در تعمیرگاه است (پذیرش تحویل‌نشده دارد). با این حال نوبت ثبت شود؟"
}

package ir.dordabex.customermanager

/**
 * منطق خالص تصمیم «آیا پذیرش مشتری مسدود شود؟» بر اساس وضعیت
 * اشتراک؛ فقط وضعیت‌های EXPIRED و SUSPENDED پذیرش را مسدود می‌کنند.
 */
object ReceptionBlockRules {

    data class Block(
        val title: String,
        val message: String,
        val showButton: Boolean,
        val buttonText: String
    )

    /**
     * Appended to every block message, whichever branch builds it.
     */
    private const val KEEP_WORKING =
        "\n\nثبت مشتری، خودرو و نوبت و دیدن اطلاعات ادامه دارد."

    /**
     * وضعیت اشتراک را نرمالایز می‌کند و برای EXPIRED و SUSPENDED
     * بلوک برمی‌گرداند؛ در غیر این صورت null.
     *
     * @param isLimited بلوک بدون دکمه باشد و پیام، هماهنگی با مدیر
     *   یا شریک را بخواهد.
     */
    fun inactiveBlock(status: String, isLimited: Boolean): Block? {
        // Status is matched after trimming and upper-casing, so " expired " also blocks. Any
        // status other than EXPIRED or SUSPENDED returns null, meaning reception is not blocked.
        val normalized = status.trim().uppercase()
        val statusLabel = when (normalized) {
            "EXPIRED" -> "منقضی شده"
            "SUSPENDED" -> "تعلیق شده"
            else -> return null
        }
        val title = "اشتراک $statusLabel"
        // A limited block never shows a button, so its buttonText is empty.
        return if (isLimited) {
            Block(
                title = title,
                message =
                    "اشتراک $statusLabel؛ برای پذیرش تازه با مدیر یا شریک هماهنگ کنید.$KEEP_WORKING",
                showButton = false,
                buttonText = ""
            )
        } else {
            val statusText =
                if (normalized == "EXPIRED") "تمدید کنید" else "وضعیت اشتراک را رفع کنید"
            Block(
                title = title,
                message = "اشتراک $statusLabel؛ برای پذیرش تازه $statusText.$KEEP_WORKING",
                showButton = true,
                buttonText = if (normalized == "EXPIRED") "تمدید" else "وضعیت اشتراک"
            )
        }
    }
}

package ir.dordabex.customermanager

/**
 * محاسبات آخرین کیلومتر خودرو. منطق خالص است و متن نهایی و وضعیت «نامعلوم» به
 * اینجا تعلق دارند. برای هر خودرو: آخرین کیلومتر = ردیف با زمان ثبت بالاتر؛ در
 * غیاب هر ردیفی، کیلومتر cache جایگزین می‌شود. اگر هیچ‌کدام نبود → «نامعلوم» (نه صفر).
 */
object OdometerRules {

    /** یک ردیف کیلومتر ثبت‌شده برای یک خودرو. */
    data class Reading(
        val vehicleId: Long,
        val time: Long,
        val km: Long
    )

    /** خروجی نمایشی برای یک خودرو: یا مقدار + زمان، یا «نامعلوم» (km == null). */
    data class Display(val km: Long?, val time: Long?) {
        val known: Boolean get() = km != null
    }

    /** متن ثابت وقتی هیچ کیلومتری (نه در ردیف‌ها نه در cache) وجود ندارد. */
    const val UNKNOWN_TEXT = "کیلومتر ثبت نشده"

    /**
     * آخرین ردیف همین خودرو (بزرگترین زمان، و در زمان مساوی بزرگترین میزان) را
     * برمی‌گرداند؛ در غیابش از cacheKm استفاده می‌شود و cacheKm==0 «نامعلوم» می‌دهد.
     */
    fun latestFor(vehicleId: Long, readings: List<Reading>, cacheKm: Long): Display {
        // Rows with km of 0 or less are dropped and can never win. Ties on time go to the larger
        // km: (t=5, 100), (t=5, 120), (t=3, 200) gives 120 at t=5.
        val latest = readings
            .filter { it.vehicleId == vehicleId && it.km > 0 }
            .maxWithOrNull(compareBy<Reading> { it.time }.thenBy { it.km })
        return if (latest != null) {
            Display(latest.km, latest.time)
        } else if (cacheKm > 0) {
            Display(cacheKm, null) // زمان cache در دسترس نیست.
        } else {
            Display(null, null)
        }
    }

    /**
     * متن نهایی برای نمایش: ترکیب پیشوند ثابت + رقم + تاریخ (اگر زمان در دسترس باشد).
     * فرمترهای رقم و تاریخ تزریق می‌شوند تا این قاعده بدون context قابل تست بماند.
     */
    fun label(d: Display, fmtNumber: (Long) -> String, fmtDate: (Long) -> String): String {
        val km = d.km ?: return UNKNOWN_TEXT
        val base = "آخرین کیلومتر ثبت‌شده: ${fmtNumber(km)}"
        // A time that is null or 0 or less shows the number without a date.
        return if (d.time != null && d.time > 0) "$base — ${fmtDate(d.time)}" else base
    }
}

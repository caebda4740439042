package ir.dordabex.customermanager

/**
 * رمزگشای سادهٔ شماره شاسی (VIN) در سطح آفلاین.
 *
 * VIN (Vehicle Identification Number) یک رشتهٔ ۱۷ کاراکتری است.
 * این رمزگشا فقط از روی خود کد (بدون دسترسی به شبکه) اطلاعات عمومی را استخراج می‌کند:
 *
 *  - **کارخانهٔ تولیدی** ← از ۳ رقم اول / WMI (مثل NAS = سایپا).
 *  - **کشور سازنده** ← از حرف/رقم اول، و در صورت امکان از دو کاراکتر اول.
 *  - **سال مدل** ← از رقم دهم که الگوی ۳۰ ساله دارد (مثلاً `L…` می‌تواند 1990/2020/2050 باشد؛
 *    در این حالت آخرین سالِ تا 2027 انتخاب می‌شود).
 *
 * جدول WMI در تابع [manufacturerOf] است؛ نبود یک WMI در جدول لزوماً به معنی VIN نامعتبر نیست
 * (فقط سازنده نامشخص می‌ماند).
 */
object VinDecoder {

    /** نتیجهٔ رمزگشایی یک VIN. */
    data class VinInfo(
        val vin: String,
        val valid: Boolean,
        val country: String?,
        val manufacturer: String?,
        /** ۴ رقم؛ null وقتی نامعتبر یا نامشخص است. */
        val year: Int?,
        val note: String?
    )

    /** بررسی ظاهری: ۱۷ کاراکتر عددی/حرفی (بدون I, O, Q طبق استاندارد). */
    fun decode(raw: String): VinInfo {
        /**
         * Spaces and hyphens are removed before the length check, and the returned VinInfo carries
         * this normalized form even when it is invalid.
         */
        val vin = raw.trim().uppercase().replace(" ", "").replace("-", "")
        if (vin.length != 17 || !vin.all { it.isLetterOrDigit() } || vin.any { it in "IOQ" }) {
            return VinInfo(vin, false, null, null, null,
                note = "VIN باید دقیقاً ۱۷ کاراکتر باشد و شامل حروف I، O، Q نشود.")
        }
        /**
         * Only the first two characters are passed here. The region comes from the first, and a
         * two-character match overrides it.
         */
        val wmi = vin.substring(0, 2)
        val country = countryOf(wmi)
        val manufacturer = manufacturerOf(vin.substring(0, 3))
        val year = yearOf(vin[9])
        return VinInfo(vin, true, country, manufacturer, year, note = null)
    }

    private fun countryOf(wmi: String): String? {
        val c = wmi[0]
        // After validation, every ASCII letter and digit falls into a range below, so null only
        // arises for characters outside A–Z and 0–9.
        val region = when (c) {
            in '1'..'5' -> "آمریکای شمالی"
            in '6'..'7' -> "اقیانوسیه (استرالیا/نیوزیلند)"
            in '8'..'9', '0' -> "آمریکای جنوبی"
            in 'A'..'H' -> "آفریقا"
            in 'J'..'R' -> "آسیا"
            in 'S'..'Z' -> "اروپا"
            else -> null
        }
        // دقت بیشتر برای چند پیشوند پرکاربردِ آسیایی/اروپایی
        return specificCountry(wmi) ?: region
    }

    private fun specificCountry(wmi: String): String? = when (wmi) {
        "JA", "JB", "JC", "JD", "JE", "JF", "JG", "JH", "JK", "JL", "JM",
        "JN", "JP", "JR", "JS", "JT" -> "ژاپن"
        "KL", "KM", "KN", "KR", "KP" -> "کره جنوبی"
        "LA", "LB", "LC", "LD", "LE", "LF", "LG", "LH", "LJ", "LK", "LL",
        "LM", "LN", "LP", "LR", "LS", "LT", "LU", "LV", "LW", "LX", "LY", "LZ" -> "چین"
        "NL", "NM", "NN", "NP", "NR", "NT" -> "ترکیه"
        "MA", "MB", "MC", "MD", "ME", "MF" -> "هند"
        "SA", "SB", "SC", "SD", "SF", "SH" -> "بریتانیا"
        "VF", "VG", "VR" -> "فرانسه"
        "WA", "WB", "WC", "WD", "WE", "WF", "W0", "W1", "WV" -> "آلمان"
        "ZA", "ZB", "ZC", "ZD", "ZF", "ZG", "ZH" -> "ایتالیا"
        else -> null
    }

    /** نگاشت WMI به سازنده برای چند سازندهٔ رایج. */
    private fun manufacturerOf(wmi: String): String? = when (wmi) {
        "IR1", "NAS" -> "سایپا"
        "NAA", "NAP" -> "ایران‌خودرو"
        "VF1" -> "رنو"
        "VF3", "VF7" -> "پژو / سیتروئن"
        "LVS", "LVV" -> "فاو (FAW)"
        "LBV" -> "ب‌ام‌و"
        "LGB", "LGX" -> "بایک / خودروسازان چینی"
        "LFP", "LFV" -> "چری / مدیران‌خودرو (MVM)"
        "WBA", "WBS" -> "ب‌ام‌و"
        "WDB", "WDC", "WDD" -> "مرسدس‌بنز"
        "WV1", "WV2", "WVW" -> "فولکس‌واگن"
        "KNA", "KND" -> "کیا"
        "KMH", "KMJ" -> "هیوندای"
        "JTD", "JTM", "JTN" -> "تویوتا"
        "JHL", "JHM" -> "هوندا"
        else -> null
    }

    /** رقم دهم VIN سال مدل — الگوی ۳۰ ساله. چند سال برای یک کاراکتر ممکن است؛ بهترین حدس را می‌دهیم. */
    private fun yearOf(y: Char): Int? {
        val pool = "ABCDEFGHJKLMNPRSTVWXY123456789" // 30 کاراکتر (I,O,Q,U,Z,0 حذف)
        // The tenth character indexes a 30-symbol cycle: the base year is 1980 plus its position.
        // For example, 'L' is at index 10, so the base is 1990 and 2020 is also possible; 2050 is
        // over 2027, so 2020 is returned.
        val i = pool.indexOf(y)
        if (i < 0) return null
        val base = 1980 + i
        // The base is at most 2009 ('9' at index 29), so at least one candidate always passes the
        // 2027 cap.
        val candidates = listOf(base, base + 30, base + 60).filter { it <= 2027 }
        // آخرین سالِ ممکن تا 2027 انتخاب می‌شود
        return candidates.maxOrNull() ?: base
    }

    /** خلاصهٔ خوانا برای نمایش به کاربر. */
    fun summary(info: VinInfo): String {
        if (!info.valid) return info.note ?: "VIN نامعتبر است."
        val parts = mutableListOf<String>()
        info.country?.let { parts += "کشور سازنده: $it" }
        info.manufacturer?.let { parts += "سازنده: $it" }
        info.year?.let { parts += "سال مدل تقریبی: ${PersianDateUtils.toPersianDigits(it.toString())}" }
        // A valid VIN with no recognized country, maker or year still gets a message instead of an
        // empty string.
        return if (parts.isEmpty()) "ساختار VIN معتبر است ولی جزئیات سازنده شناسایی نشد."
        else parts.joinToString("\n")
    }
}

/*
 * Holds a fixed catalog of provinces and their cities as read-only lists, and maps free-form text
 * onto entries of that catalog. The provinces list gives the ordered choices, citiesFor turns a
 * province into its city list with a fallback, and both find methods trim the input and return the
 * first catalog entry that equals or overlaps it. Nothing changes after initialization, so the
 * methods can be called in any order.
 */
package ir.dordabex.customermanager

object ProvinceCityData {

    /**
     * List order sets the priority in findMatchingProvince, where the first province that overlaps
     * the text is returned.
     */
    val provinces: List<String> = listOf(
        "آذربایجان شرقی",
        "آذربایجان غربی",
        "اردبیل",
        "اصفهان",
        "البرز",
        "ایلام",
        "بوشهر",
        "تهران",
        "چهارمحال و بختیاری",
        "خراسان جنوبی",
        "خراسان رضوی",
        "خراسان شمالی",
        "خوزستان",
        "زنجان",
        "سمنان",
        "سیستان و بلوچستان",
        "فارس",
        "قزوین",
        "قم",
        "کردستان",
        "کرمان",
        "کرمانشاه",
        "کهگیلویه و بویراحمد",
        "گلستان",
        "گیلان",
        "لرستان",
        "مازندران",
        "مرکزی",
        "هرمزگان",
        "همدان",
        "یزد"
    )

    /**
     * Looked up only by exact string equality, so a key has to match a province name character for
     * character, including zero-width non-joiners. Every city list shown ends with "سایر", which
     * findMatchingCity skips when matching.
     */
    private val citiesByProvince: Map<String, List<String>> = mapOf(
        "آذربایجان شرقی" to listOf(
            "تبریز", "مراغه", "میانه", "مرند", "اهر", "بناب", "سراب",
            "شبستر", "اسکو", "ملکان", "هریس", "جلفا", "کلیبر", "ورزقان",
            "چاراویماق", "سایر"
        ),
        "آذربایجان غربی" to listOf(
            "ارومیه", "خوی", "مهاباد", "بوکان", "میاندوآب", "سلماس", "پیرانشهر",
            "نقده", "ماکو", "شاهین‌دژ", "تکاب", "سردشت", "سایر"
        ),
        "اردبیل" to listOf(
            "اردبیل", "پارس‌آباد", "مشگین‌شهر", "خلخال", "گرمی",
            "نمین", "نیر", "بیله‌سوار", "سایر"
        ),
        "اصفهان" to listOf(
            "اصفهان", "کاشان", "نجف‌آباد", "خمینی‌شهر", "شاهین‌شهر", "مبارکه",
            "نطنز", "فلاورجان", "لنجان (زرین‌شهر)", "گلپایگان", "نائین", "شهرضا", "آران و بیدگل",
            "خوانسار", "سمیرم", "اردستان", "فریدن", "دهاقان", "سایر"
        ),
        "البرز" to listOf(
            "کرج", "فردیس", "نظرآباد", "اشتهارد", "طالقان", "ماهدشت", "سایر"
        ),
        "ایلام" to listOf(
            "ایلام", "دهلران", "آبدانان", "ایوان", "دره\u200cشهر", "مهران", "چرداول", "سایر"
        ),
        "بوشهر" to listOf(
            "بوشهر", "برازجان", "گناوه", "کنگان", "دیر", "دیلم", "جم", "عسلویه", "سایر"
        ),
        "تهران" to listOf(
            "تهران", "ری", "شهریار", "اسلامشهر", "ورامین", "پاکدشت", "پردیس", "پرند",
            "رباط‌کریم", "قدس", "ملارد", "دماوند", "فیروزکوه", "شهرقدس", "بهارستان",
            "پیشوا", "قرچک", "کهریزک", "لواسان", "شمیرانات", "سایر"
        ),
        "چهارمحال و بختیاری" to listOf(
            "شهرکرد", "بروجن", "فارسان", "لردگان", "بن", "سامان", "سایر"
        ),
        "خراسان جنوبی" to listOf(
            "بیرجند", "قائنات", "فردوس", "طبس", "نهبندان", "سربیشه", "سایر"
        ),
        "خراسان رضوی" to listOf(
            "مشهد", "نیشابور", "سبزوار", "تربت‌حیدریه", "قوچان", "کاشمر",
            "تربت‌جام", "چناران", "گناباد", "درگز", "سرخس", "فریمان", "خواف",
            "طرقبه", "سایر"
        ),
        "خراسان شمالی" to listOf(
            "بجنورد", "شیروان", "اسفراین", "جاجرم", "مانه و سملقان", "سایر"
        ),
        "خوزستان" to listOf(
            "اهواز", "آبادان", "خرمشهر", "دزفول", "شوشتر", "بندر ماهشهر",
            "اندیمشک", "بهبهان", "ایذه", "شوش", "رامهرمز", "مسجدسلیمان",
            "امیدیه", "هویزه", "سایر"
        ),
        "زنجان" to listOf(
            "زنجان", "ابهر", "خدابنده", "خرمدره", "ماهنشان", "طارم", "سایر"
        ),
        "سمنان" to listOf(
            "سمنان", "شاهرود", "دامغان", "گرمسار", "مهدی‌شهر", "سایر"
        ),
        "سیستان و بلوچستان" to listOf(
            "زاهدان", "زابل", "چابهار", "ایرانشهر", "خاش", "سراوان",
            "کنارک", "زهک", "سایر"
        ),
        "فارس" to listOf(
            "شیراز", "مرودشت", "کازرون", "جهرم", "فسا", "لار", "لامرد",
            "داراب", "آباده", "استهبان", "اقلید", "نی‌ریز", "فیروزآباد",
            "سپیدان", "سایر"
        ),
        "قزوین" to listOf(
            "قزوین", "تاکستان", "البرز", "آبیک", "بوئین‌زهرا", "الوند", "سایر"
        ),
        "قم" to listOf(
            "قم", "سایر"
        ),
        "کردستان" to listOf(
            "سنندج", "سقز", "مریوان", "بانه", "قروه", "بیجار",
            "کامیاران", "دهگلان", "سایر"
        ),
        "کرمان" to listOf(
            "کرمان", "رفسنجان", "سیرجان", "جیرفت", "بم", "زرند", "کهنوج",
            "بردسیر", "شهربابک", "راور", "بافت", "سایر"
        ),
        "کرمانشاه" to listOf(
            "کرمانشاه", "اسلام‌آباد غرب", "سنقر", "کنگاور", "هرسین",
            "پاوه", "جوانرود", "سایر"
        ),
        "کهگیلویه و بویراحمد" to listOf(
            "یاسوج", "دهدشت", "گچساران", "لیکک", "باشت", "سایر"
        ),
        "گلستان" to listOf(
            "گرگان", "گنبد کاووس", "علی‌آباد کتول", "آق‌قلا", "کردکوی",
            "بندر ترکمن", "مینودشت", "آزادشهر", "کلاله", "سایر"
        ),
        "گیلان" to listOf(
            "رشت", "بندر انزلی", "لاهیجان", "لنگرود", "آستارا", "رودسر",
            "صومعه‌سرا", "فومن", "تالش", "رودبار", "آستانه‌اشرفیه",
            "ماسال", "سایر"
        ),
        "لرستان" to listOf(
            "خرم‌آباد", "بروجرد", "دورود", "الیگودرز", "کوهدشت",
            "ازنا", "پلدختر", "سایر"
        ),
        "مازندران" to listOf(
            "ساری", "بابل", "آمل", "قائم‌شهر", "بابلسر", "چالوس",
            "نوشهر", "تنکابن", "بهشهر", "نور", "رامسر", "فریدونکنار",
            "جویبار", "محمودآباد", "سایر"
        ),
        "مرکزی" to listOf(
            "اراک", "ساوه", "خمین", "محلات", "دلیجان",
            "تفرش", "شازند", "سایر"
        ),
        "هرمزگان" to listOf(
            "بندرعباس", "قشم", "میناب", "بندرلنگه",
            "کیش", "رودان", "بستک", "سایر"
        ),
        "همدان" to listOf(
            "همدان", "ملایر", "نهاوند", "تویسرکان",
            "اسدآباد", "کبودراهنگ", "رزن", "سایر"
        ),
        "یزد" to listOf(
            "یزد", "میبد", "اردکان", "بافق",
            "ابرکوه", "تفت", "مهریز", "سایر"
        )
    )

    /**
     * An unknown or misspelled province gives a list holding only "سایر", so callers always get a
     * non-empty list.
     */
    fun citiesFor(province: String): List<String> =
        citiesByProvince[province] ?: listOf("سایر")

    fun findMatchingProvince(text: String?): String? {
        // Null, empty and whitespace-only input all return null before any comparison.
        if (text.isNullOrBlank()) return null
        val t = text.trim()
        // An exact match is tried over the whole list first, so a full name wins over an earlier
        // name that only overlaps. Failing that, the first province in list order that contains
        // the text, or is contained in it, is returned. For example, "خراسان" matches nothing
        // exactly, and "خراسان جنوبی" is returned because it comes before the other provinces that
        // contain it. A very short input can therefore match some unrelated province.
        return provinces.firstOrNull { p -> p == t } ?: provinces.firstOrNull { p -> t.contains(p) || p.contains(t) }
    }

    /**
     * The province must be an exact key in the catalog. Otherwise citiesFor yields only "سایر",
     * which is filtered out, so the result is null.
     */
    fun findMatchingCity(province: String, text: String?): String? {
        if (text.isNullOrBlank()) return null
        val t = text.trim()
        // There is no exact-match pass, so the first city in list order that overlaps the text
        // wins. With province "تهران" and text "شهرقدس", "قدس" comes earlier in the list and is
        // contained in the text, so "قدس" is returned instead of "شهرقدس". The "سایر" entry never
        // matches, so an unmatched text returns null.
        return citiesFor(province).firstOrNull { c ->
            c != "سایر" && (t.contains(c) || c.contains(t))
        }
    }
}

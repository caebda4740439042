/*
 * Builds a Persian Markdown guide that goes with an exported backup, so a generic AI assistant
 * reads the compact relational JSON correctly. The single function picks wording for one of two
 * editions: the full backup or the anonymized analysis copy. It puts the edition label, the data
 * file name and a privacy section into a fixed body that covers answer rules, units, table links
 * and suggested analyses. Nothing is shared between calls, so the same flag always yields the same
 * string.
 */
package ir.dordabex.customermanager

/**
 * Portable guide explaining the backup to a generic AI assistant. The exported
 * JSON is compact and relational, so an AI opened cold can otherwise miscount
 * entities or apply the wrong currency/date/privacy assumptions.
 */
object BackupAiGuide {
    /**
     * The function below never reads either constant, so the guide text never mentions the
     * Markdown entry name or the JSON key.
     */
    const val README_ENTRY = "README_AI_FA.md"
    const val JSON_KEY = "ai_guide"

    /**
     * Passing true gives the analysis edition, which has no names, phones, plates, addresses or
     * photos; false gives the full backup. Only the label, the file name and the privacy section
     * change between the two.
     */
    fun text(analysis: Boolean): String {
        val edition = if (analysis) {
            "«نسخه برای تحلیل» (بی نام، تلفن، پلاک و عکس)"
        } else {
            "پشتیبان کامل"
        }
        // This literal file name is written into the guide's intro. The guide points at the right
        // file only while the export uses the same name.
        val fileName = if (analysis) "analysis.json" else "backup.json"
        val noteAnalysis = if (analysis) {
            "\n- این فایل نام، تلفن، پلاک، نشانی و عکس ندارد. به\u200cجای هر مشتری کدی مثل `C-0001` و به\u200cجای هر خودرو کدی مثل `V-0001` آمده است؛ " +
                "نام و تلفن و پلاک داخل متن\u200cها هم با برچسبی مثل `@نام1`، `@تلفن2`، `@پلاک3` پوشانده شده است.\n" +
                "- برای شناسایی دوباره\u200cی مشتری\u200cها از روی متن\u200cها، تاریخ\u200cها یا هر نشانه\u200cی دیگری تلاش نکن.\n"
        } else {
            "\n- این فایل اطلاعات شخصی مشتری\u200cها (نام، تلفن، پلاک، نشانی) را دارد. نام، شماره\u200cی تلفن و پلاک را در پاسخ نیاور، فهرست نکن و بیرون نده، و جز برای تحلیلی که کاربر صریحا\u064b خواسته به کار نبر. در جدول\u200cها و نمونه\u200cها به\u200cجای نام از کد یا شماره\u200cی ردیف استفاده کن.\n" +
                "- اگر کاربر فقط تحلیل می\u200cخواهد، پیشنهاد کن به\u200cجای این فایل از «نسخه برای تحلیل» (تنظیمات ← پشتیبان\u200cگیری و بازیابی) استفاده کند که اطلاعات شخصی ندارد.\n"
        }
        // The sections run in this order: title, intro, numbered rules, privacy, units, tables and
        // analyses. The rules tell the AI to summarize counts and date range first, then offer
        // analyses and ask before doing any. Key conventions are that amounts are toman and zero
        // means not recorded, and zero mileage means unknown. Times are epoch milliseconds in UTC,
        // shown at UTC+03:30 and then in the Shamsi calendar, and deliveredAt = 0 means not
        // delivered. Intakes are linked to service_records through convertedServiceRecordId, so
        // the guide warns against summing a delivered intake and its record twice.
        return "# راهنمای هوش مصنوعی — " + edition +
            " «نرم\u200cافزار مدیریت تعمیرگاه» آسا اپ\n\n" +
            "این فایل از برنامه\u200cی مدیریت تعمیرگاه خودرو (اندروید، آسا اپ) گرفته شده است. اطلاعات در `" + fileName + "` است.\n\n" +
            "## دستور به هوش مصنوعی (پیش از هر کاری بخوان و رعایت کن)\n" +
            "1. **اول** در چند سطر به کاربر بگو این فایل چه اطلاعاتی دارد: شمار مشتری، خودرو، پذیرش، سابقه\u200cی خدمت و نوبت، بازه\u200cی تاریخ\u200cها (شمسی) و اینکه مبلغ\u200cها ثبت شده\u200cاند یا نه.\n" +
            "2. **سپس** فهرست کوتاهی از تحلیل\u200cهای ممکن (بخش «تحلیل\u200cهای ممکن») پیشنهاد کن و **بپرس کاربر چه می\u200cخواهد**. پیش از پاسخ کاربر تحلیل مفصل نکن.\n" +
            "3. پاسخ به فارسی؛ تاریخ\u200cها شمسی؛ مبلغ\u200cها به تومان با جداکننده\u200cی هزارگان؛ کیلومتر با واحد.\n" +
            "4. اگر داده برای پاسخ کافی نیست (مثلا\u064b مبلغی ثبت نشده)، همین را بگو؛ عدد نساز و حدس را واقعیت جا نزن.\n\n" +
            "## حریم خصوصی" + noteAnalysis +
            "\n## واحدها و قراردادها\n" +
            "- مبلغ\u200cها **تومان** است (نه ریال). صفر یعنی «ثبت نشده»، نه رایگان.\n" +
            "- کیلومتر خودرو **کیلومتر** است؛ صفر یعنی نامعلوم.\n" +
            "- زمان\u200cها عدد **میلی\u200cثانیه از \u06f1 ژانویه\u200cی \u06f1\u06f9\u06f7\u06f0 (UTC)** است. برای نمایش به وقت تهران (UTC+03:30) و سپس به تقویم شمسی تبدیل کن. صفر یعنی ندارد (مثلا\u064b `deliveredAt = 0` یعنی تحویل نشده).\n" +
            "- `yearIsShamsi` می\u200cگوید سال ساخت خودرو (`year`) شمسی است یا میلادی.\n\n" +
            "## جدول\u200cها و پیوندها\n" +
            "مشتری ← خودرو ← پذیرش / سابقه\u200cی خدمت / نوبت.\n" +
            "- `customers`: مشتری\u200cها (`id`، جنسیت، استان و شهر، `referralSource` نحوه\u200cی آشنایی، `createdAt` زمان ثبت).\n" +
            "- `vehicles`: خودروها؛ `customerId` ← `customers.id`؛ `model` مدل، `year`، `currentMileage` آخرین کیلومتر.\n" +
            "- `intakes`: پذیرش\u200cها (هر بار ورود خودرو به تعمیرگاه)؛ `customerId`، `vehicleId`، `intakeDate` زمان پذیرش، `deliveredAt` زمان تحویل، `status` (RECEIVED پذیرش\u200cشده، IN_PROGRESS در حال تعمیر، READY آماده\u200cی تحویل، DELIVERED تحویل\u200cشده)، `currentMileage` کیلومتر هنگام پذیرش، `customerComplaints` اظهارات مشتری، `expectedServices` خدمات خواسته\u200cشده، `laborCost` اجرت، `depositAmount` بیعانه، `discountType`/`discountValue` تخفیف، `convertedServiceRecordId` ← `service_records.id` (سابقه\u200cای که هنگام تحویل ساخته شد).\n" +
            "- `repair_operations` (عملیات و اجرت هر پذیرش؛ `performedBy` ثبت\u200cکننده)، `repair_parts` (قطعه، تعداد، `unitPrice` قیمت واحد)، `repair_extra_costs` (هزینه\u200cهای جانبی)، `repair_quality_checks`: همه با `intakeId` ← `intakes.id`.\n" +
            "- `service_records`: سوابق خدمت؛ `vehicleId`، `serviceDate` تاریخ خدمت، `serviceType` شرح، `serviceOdometerKm` کیلومتر، `amountPaid` مبلغ دریافتی، `dueDate`/`dueMileageKm` سررسید سرویس بعدی. سابقه\u200cی ساخته\u200cشده از تحویل، همان مبلغ پذیرش است؛ **مبلغ پذیرش تحویل\u200cشده و سابقه\u200cی وصل به آن را دو بار جمع نزن.**\n" +
            "- `service_record_items` (خدمت\u200cهای استاندارد هر سابقه) با `services` و `service_categories` (فهرست خدمات و رسته\u200cها).\n" +
            "- `appointments`: نوبت\u200cها؛ `appointmentTime`، `status` (REGISTERED، CONFIRMED، CONVERTED تبدیل به پذیرش، DONE، CANCELED، NO_SHOW نیامد، RESCHEDULED)، `reason`.\n" +
            "- `service_reminders`: یادآوری\u200cهای سرویس دوره\u200cای.\n" +
            "- `technicians`، `stores`، `custom_parts`: فهرست\u200cهایی که خود تعمیرگاه ساخته (نام همکاران، فروشگاه\u200cها، قطعات).\n\n" +
            "## تحلیل\u200cهای ممکن (پیشنهاد به کاربر)\n" +
            "- شمار پذیرش و درآمد به تفکیک ماه و روزهای هفته؛ روند رشد یا افت.\n" +
            "- پرتکرارترین خدمات و قطعات؛ خدماتی که بیشترین درآمد را داشته\u200cاند (اگر مبلغ ثبت شده).\n" +
            "- مشتری\u200cهای وفادار (بیشترین مراجعه) و مشتری\u200cهایی که مدتی است نیامده\u200cاند (برای پیامک یادآوری)؛ به\u200cجای نام، کد.\n" +
            "- خودروهای پرتکرار به تفکیک مدل؛ میانگین کارکرد روزانه از روی کیلومترها.\n" +
            "- سرویس\u200cهای دوره\u200cای سررسیدشده یا نزدیک به سررسید.\n" +
            "- نحوه\u200cی آشنایی مشتری\u200cها (کدام راه بیشتر مشتری آورده).\n" +
            "- نوبت\u200cهای لغوشده یا «نیامد» و درصدشان.\n" +
            "- میانگین زمان از پذیرش تا تحویل.\n"
    }
}

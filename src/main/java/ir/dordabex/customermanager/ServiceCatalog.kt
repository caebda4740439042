/*
 * Holds a fixed, in-memory catalog of workshop branches and their services and answers lookups
 * against it by display name. Each Branch groups ServiceSeed entries, and each entry carries an
 * id, a display name and a periodic flag. Every query function reads the single branches list and
 * nothing else, so the order of that list decides both the order of returned names and which entry
 * wins when a name repeats. Names are compared with exact string equality, so spacing and spelling
 * must match character for character. No function looks anything up by id; ids only come back out
 * through serviceIdForName and through the Branch that branchForService returns.
 */
package ir.dordabex.customermanager

// =====================================================================
//                       BUILT-IN SERVICE CATALOG
// ---------------------------------------------------------------------
// Every branch has an "id" (e.g. "cat_18") and every service has an
// "id" (e.g. "svc_18_001") next to its display name.
// =====================================================================
object ServiceCatalog {
    /** Version of the built-in catalog. */
    const val VERSION: Int = 2

    /**
     * Eighteen branches, cat_01 through cat_18, in that order. The services listed inside each one
     * carry that branch's number in their id (for example svc_07_003 sits under cat_07). List
     * order is significant: it sets the output order of branchNames and allServices and decides
     * every first-match lookup below. One display name appears twice, as svc_08_010 under cat_08
     * and as svc_14_006 under cat_14, both with periodic = true. For that name branchForService
     * returns cat_08 and serviceIdForName returns svc_08_010, because cat_08 comes first. Renaming
     * an entry changes what callers holding the old text will find.
     */
    val branches: List<Branch> = listOf(
        Branch(id = "cat_01", name = "مکانیک موتور", services = listOf(
            ServiceSeed(id = "svc_01_001", name = "تعمیر اساسی (کامل) موتور", periodic = false),
            ServiceSeed(id = "svc_01_002", name = "باز و بست سرسیلندر", periodic = false),
            ServiceSeed(id = "svc_01_003", name = "تعمیر و آب‌بندی سرسیلندر", periodic = false),
            ServiceSeed(id = "svc_01_004", name = "تعویض واشر سرسیلندر", periodic = false),
            ServiceSeed(id = "svc_01_005", name = "باز و بست اویل پمپ", periodic = false),
            ServiceSeed(id = "svc_01_006", name = "تعمیر اویل پمپ", periodic = false),
            ServiceSeed(id = "svc_01_007", name = "باز و بست واتر پمپ", periodic = false),
            ServiceSeed(id = "svc_01_008", name = "تعویض واتر پمپ", periodic = false),
            ServiceSeed(id = "svc_01_009", name = "تعویض تسمه تایم", periodic = true),
            ServiceSeed(id = "svc_01_010", name = "تعویض زنجیر تایم", periodic = true),
            ServiceSeed(id = "svc_01_011", name = "تنظیم سوپاپ (فیلرگیری / شیم‌گیری)", periodic = true),
            ServiceSeed(id = "svc_01_012", name = "باز و بست دسته موتور", periodic = false),
            ServiceSeed(id = "svc_01_013", name = "تعویض دسته موتور", periodic = false),
            ServiceSeed(id = "svc_01_014", name = "تعویض کاسه نمد (میل‌لنگ / میل‌سوپاپ)", periodic = false)
        )),
        Branch(id = "cat_02", name = "سیستم فرمان برقی (EPS)", services = listOf(
            ServiceSeed(id = "svc_02_001", name = "باز و بست جعبه فرمان برقی (نوع میل‌شانه‌ای)", periodic = false),
            ServiceSeed(id = "svc_02_002", name = "تعمیر جعبه فرمان برقی (نوع میل‌شانه‌ای)", periodic = false),
            ServiceSeed(id = "svc_02_003", name = "باز و بست ستون فرمان برقی (نوع تلسکوپی)", periodic = false),
            ServiceSeed(id = "svc_02_004", name = "تعمیر ستون فرمان برقی (نوع تلسکوپی)", periodic = false),
            ServiceSeed(id = "svc_02_005", name = "باز و بست موتور فرمان برقی", periodic = false),
            ServiceSeed(id = "svc_02_006", name = "تعمیر موتور فرمان برقی", periodic = false),
            ServiceSeed(id = "svc_02_007", name = "تعویض موتور فرمان برقی", periodic = false),
            ServiceSeed(id = "svc_02_008", name = "عیب‌یابی و تعمیر برد کنترل (ECU) فرمان برقی", periodic = false),
            ServiceSeed(id = "svc_02_009", name = "تعویض سنسور زاویه فرمان (SAS)", periodic = false),
            ServiceSeed(id = "svc_02_010", name = "کالیبراسیون و ریست سنسور زاویه فرمان با دیاگ", periodic = false)
        )),
        Branch(id = "cat_03", name = "سیستم فرمان هیدرولیک و مکانیک", services = listOf(
            ServiceSeed(id = "svc_03_001", name = "باز و بست جعبه فرمان هیدرولیک", periodic = false),
            ServiceSeed(id = "svc_03_002", name = "تعمیر جعبه فرمان هیدرولیک", periodic = false),
            ServiceSeed(id = "svc_03_003", name = "باز و بست قرقری فرمان", periodic = false),
            ServiceSeed(id = "svc_03_004", name = "باز و بست پمپ هیدرولیک", periodic = false),
            ServiceSeed(id = "svc_03_005", name = "تعمیر پمپ هیدرولیک", periodic = false),
            ServiceSeed(id = "svc_03_006", name = "تعویض شیلنگ‌های فشار قوی هیدرولیک", periodic = false),
            ServiceSeed(id = "svc_03_007", name = "هواگیری و تعویض روغن سیستم هیدرولیک", periodic = true),
            ServiceSeed(id = "svc_03_008", name = "باز و بست جعبه فرمان مکانیکی", periodic = false),
            ServiceSeed(id = "svc_03_009", name = "تعمیر جعبه فرمان مکانیکی", periodic = false)
        )),
        Branch(id = "cat_04", name = "تعلیق و جلوبندی (عمومی)", services = listOf(
            ServiceSeed(id = "svc_04_001", name = "تعمیر کامل جلوبندی", periodic = false),
            ServiceSeed(id = "svc_04_002", name = "باز و بست کمک فنر جلو", periodic = false),
            ServiceSeed(id = "svc_04_003", name = "تعمیر کمک فنر جلو", periodic = false),
            ServiceSeed(id = "svc_04_004", name = "تعویض کمک فنر جلو", periodic = false),
            ServiceSeed(id = "svc_04_005", name = "باز و بست کمک فنر عقب", periodic = false),
            ServiceSeed(id = "svc_04_006", name = "تعمیر کمک فنر عقب", periodic = false),
            ServiceSeed(id = "svc_04_007", name = "تعویض کمک فنر عقب", periodic = false),
            ServiceSeed(id = "svc_04_008", name = "شارژ کمک فنر با تزریق نیتروژن", periodic = true),
            ServiceSeed(id = "svc_04_009", name = "باز و بست طبق", periodic = false),
            ServiceSeed(id = "svc_04_010", name = "تعمیر طبق (تعویض بوش و سیبک)", periodic = false),
            ServiceSeed(id = "svc_04_011", name = "تعویض طبق", periodic = false),
            ServiceSeed(id = "svc_04_012", name = "تعویض چپقی فرمان", periodic = false),
            ServiceSeed(id = "svc_04_013", name = "تعمیر چپقی فرمان", periodic = false),
            ServiceSeed(id = "svc_04_014", name = "تعویض لاستیک چاکدار", periodic = false),
            ServiceSeed(id = "svc_04_015", name = "تعویض میل موجگیر", periodic = false),
            ServiceSeed(id = "svc_04_016", name = "تعویض توپی سر کمک", periodic = false),
            ServiceSeed(id = "svc_04_017", name = "تعویض گردگیر کمک", periodic = false),
            ServiceSeed(id = "svc_04_018", name = "تعویض اکسل عقب", periodic = false),
            ServiceSeed(id = "svc_04_019", name = "تعمیر  ژامبون عقب", periodic = false),
            ServiceSeed(id = "svc_04_020", name = "تعویض ژامبون عقب", periodic = false),
            ServiceSeed(id = "svc_04_021", name = "تعویض پایه اکسل عقب", periodic = false),
            ServiceSeed(id = "svc_04_022", name = "باز و بست سگدست", periodic = false),
            ServiceSeed(id = "svc_04_023", name = "تعویض بلبرینگ چرخ جلو", periodic = false),
            ServiceSeed(id = "svc_04_024", name = "تعویض بلبرینگ چرخ عقب", periodic = false),
            ServiceSeed(id = "svc_04_025", name = "باز و بست رام زیر موتور", periodic = false),
            ServiceSeed(id = "svc_04_026", name = "تعویض رام زیر موتور", periodic = false),
            ServiceSeed(id = "svc_04_027", name = "تنظیم ارتفاع خودرو (مکانیکی)", periodic = false),
            ServiceSeed(id = "svc_04_028", name = "باز و بست تلسکوپی فرمان", periodic = false),
            ServiceSeed(id = "svc_04_029", name = "تعمیر تلسکوپی فرمان", periodic = false),
            ServiceSeed(id = "svc_04_030", name = "باز و بست واسطه چهارشاخه فرمان", periodic = false)
        )),
        Branch(id = "cat_05", name = "سیستم تعلیق هیدروپنوماتیک (LHM / زانتیا و مشابه)", services = listOf(
            ServiceSeed(id = "svc_05_001", name = "تست فشار و سلامت انواع گوی", periodic = true),
            ServiceSeed(id = "svc_05_002", name = "شارژ گوی‌های تعلیق با گاز نیتروژن", periodic = true),
            ServiceSeed(id = "svc_05_003", name = "شارژ گوی جلو", periodic = true),
            ServiceSeed(id = "svc_05_004", name = "شارژ گوی عقب", periodic = true),
            ServiceSeed(id = "svc_05_005", name = "شارژ گوی 62", periodic = true),
            ServiceSeed(id = "svc_05_006", name = "شارژ گوی ترمز", periodic = true),
            ServiceSeed(id = "svc_05_007", name = "تعویض گوی تعلیق جلو (هر طرف)", periodic = false),
            ServiceSeed(id = "svc_05_008", name = "تعویض گوی تعلیق عقب (هر طرف)", periodic = false),
            ServiceSeed(id = "svc_05_009", name = "تعویض گوی وسط (اکومولاتور / ذخیره فشار)", periodic = false),
            ServiceSeed(id = "svc_05_010", name = "تعویض گوی ضد نشست", periodic = false),
            ServiceSeed(id = "svc_05_011", name = "باز و بست شیر تنظیم ارتفاع", periodic = false),
            ServiceSeed(id = "svc_05_012", name = "تعمیر مکانیزم شیر تنظیم ارتفاع", periodic = false),
            ServiceSeed(id = "svc_05_013", name = "تعمیر کامل شیر تنظیم ارتفاع", periodic = false),
            ServiceSeed(id = "svc_05_014", name = "تعویض شیر تنظیم ارتفاع", periodic = false),
            ServiceSeed(id = "svc_05_015", name = "باز و بست شیر ضد نشست", periodic = false),
            ServiceSeed(id = "svc_05_016", name = "تعمیر مکانیزم شیر ضد نشست", periodic = false),
            ServiceSeed(id = "svc_05_017", name = "تعمیر کامل شیر ضد نشست", periodic = false),
            ServiceSeed(id = "svc_05_018", name = "تعویض شیر ضد نشست", periodic = false),
            ServiceSeed(id = "svc_05_019", name = "باز و بست رگلاتور", periodic = false),
            ServiceSeed(id = "svc_05_020", name = "تعمیر رگلاتور", periodic = false),
            ServiceSeed(id = "svc_05_021", name = "تعویض رگلاتور", periodic = false),
            ServiceSeed(id = "svc_05_022", name = "باز و بست شیر اطمینان", periodic = false),
            ServiceSeed(id = "svc_05_023", name = "تعمیر شیر اطمینان", periodic = false),
            ServiceSeed(id = "svc_05_024", name = "تعویض شیر اطمینان", periodic = false),
            ServiceSeed(id = "svc_05_025", name = "باز و بست مخزن LHM", periodic = false),
            ServiceSeed(id = "svc_05_026", name = "سرویس و شستشوی مخزن و فیلترهای LHM", periodic = true),
            ServiceSeed(id = "svc_05_027", name = "تعویض روغن LHM و هواگیری کامل سیستم", periodic = true),
            ServiceSeed(id = "svc_05_028", name = "تعویض شیلنگ ۵ شاخه (اختاپوسی)", periodic = false),
            ServiceSeed(id = "svc_05_029", name = "تعویض لوله‌ها و اتصالات فشار قوی تعلیق", periodic = false),
            ServiceSeed(id = "svc_05_030", name = "رفع نشتی سیستم هیدرولیک تعلیق", periodic = false)
        )),
        Branch(id = "cat_06", name = "گیربکس و انتقال قدرت", services = listOf(
            ServiceSeed(id = "svc_06_001", name = "باز و بست گیربکس دستی", periodic = false),
            ServiceSeed(id = "svc_06_002", name = "تعمیر کامل گیربکس دستی", periodic = false),
            ServiceSeed(id = "svc_06_003", name = "باز و بست گیربکس اتوماتیک", periodic = false),
            ServiceSeed(id = "svc_06_004", name = "تعمیر کامل گیربکس اتوماتیک", periodic = false),
            ServiceSeed(id = "svc_06_005", name = "تعویض کیت کلاچ (دیسک و صفحه)", periodic = false),
            ServiceSeed(id = "svc_06_006", name = "باز و بست پلوس", periodic = false),
            ServiceSeed(id = "svc_06_007", name = "تعمیر پلوس", periodic = false),
            ServiceSeed(id = "svc_06_008", name = "تعویض سرپلوس / مشعلی پلوس", periodic = false),
            ServiceSeed(id = "svc_06_009", name = "تعویض گردگیر پلوس", periodic = false),
            ServiceSeed(id = "svc_06_010", name = "باز و بست دیفرانسیل", periodic = false),
            ServiceSeed(id = "svc_06_011", name = "تعمیر دیفرانسیل", periodic = false)
        )),
        Branch(id = "cat_07", name = "سیستم ترمز (معمولی و LHM)", services = listOf(
            ServiceSeed(id = "svc_07_001", name = "تعویض لنت ترمز جلو", periodic = true),
            ServiceSeed(id = "svc_07_002", name = "تعویض لنت ترمز عقب", periodic = true),
            ServiceSeed(id = "svc_07_003", name = "باز و بست بوستر ترمز", periodic = false),
            ServiceSeed(id = "svc_07_004", name = "تعمیر بوستر ترمز", periodic = false),
            ServiceSeed(id = "svc_07_005", name = "باز و بست پمپ اصلی ترمز", periodic = false),
            ServiceSeed(id = "svc_07_006", name = "تعمیر پمپ اصلی ترمز", periodic = false),
            ServiceSeed(id = "svc_07_007", name = "باز و بست سیلندر ترمز چرخ", periodic = false),
            ServiceSeed(id = "svc_07_008", name = "تعمیر سیلندر ترمز چرخ", periodic = false),
            ServiceSeed(id = "svc_07_009", name = "باز و بست شیر ترمز (مخصوص سیستم LHM)", periodic = false),
            ServiceSeed(id = "svc_07_010", name = "تعمیر شیر ترمز (مخصوص سیستم LHM)", periodic = false),
            ServiceSeed(id = "svc_07_011", name = "تعویض شیر ترمز (مخصوص سیستم LHM)", periodic = false),
            ServiceSeed(id = "svc_07_012", name = "تعویض شیلنگ‌های ABS", periodic = false),
            ServiceSeed(id = "svc_07_013", name = "تعویض سیم ترمز دستی", periodic = false),
            ServiceSeed(id = "svc_07_014", name = "ریگلاژ ترمز دستی", periodic = false),
            ServiceSeed(id = "svc_07_015", name = "هواگیری سیستم ترمز", periodic = false)
        )),
        Branch(id = "cat_08", name = "تنظیم موتور و سوخت‌رسانی", services = listOf(
            ServiceSeed(id = "svc_08_001", name = "عیب‌یابی کامل با دستگاه دیاگ", periodic = false),
            ServiceSeed(id = "svc_08_002", name = "باز و بست انژکتورها", periodic = false),
            ServiceSeed(id = "svc_08_003", name = "شستشو و تست انژکتورها با دستگاه", periodic = true),
            ServiceSeed(id = "svc_08_004", name = "باز و بست دریچه گاز", periodic = false),
            ServiceSeed(id = "svc_08_005", name = "شستشو و سرویس دریچه گاز", periodic = true),
            ServiceSeed(id = "svc_08_006", name = "تعویض شمع و وایر", periodic = true),
            ServiceSeed(id = "svc_08_007", name = "باز و بست پمپ بنزین", periodic = false),
            ServiceSeed(id = "svc_08_008", name = "تعمیر پمپ بنزین", periodic = false),
            ServiceSeed(id = "svc_08_009", name = "تعویض مغزی پمپ بنزین", periodic = false),
            ServiceSeed(id = "svc_08_010", name = "تعویض صافی بنزین", periodic = true),
            ServiceSeed(id = "svc_08_011", name = "تعویض سنسور اکسیژن", periodic = false)
        )),
        Branch(id = "cat_09", name = "سیستم تهویه مطبوع و کولر", services = listOf(
            ServiceSeed(id = "svc_09_001", name = "نشت‌یابی سیستم کولر (با فشار ازت / دستگاه نشت‌یاب)", periodic = false),
            ServiceSeed(id = "svc_09_002", name = "وکیوم کامل مدار کولر", periodic = false),
            ServiceSeed(id = "svc_09_003", name = "شارژ گاز کامل کولر", periodic = true),
            ServiceSeed(id = "svc_09_004", name = "شارژ تکمیلی گاز کولر", periodic = true),
            ServiceSeed(id = "svc_09_005", name = "تزریق روغن کمپرسور", periodic = false),
            ServiceSeed(id = "svc_09_006", name = "تزریق مواد نشت‌گیر (نیش‌گیری مدار)", periodic = false),
            ServiceSeed(id = "svc_09_007", name = "شستشوی کامل مدار کولر (فلاشینگ)", periodic = false),
            ServiceSeed(id = "svc_09_008", name = "باز و بست کمپرسور کولر", periodic = false),
            ServiceSeed(id = "svc_09_009", name = "تعمیر کمپرسور کولر", periodic = false),
            ServiceSeed(id = "svc_09_010", name = "تعویض کمپرسور کولر", periodic = false),
            ServiceSeed(id = "svc_09_011", name = "تعویض بوبین کمپرسور کولر", periodic = false),
            ServiceSeed(id = "svc_09_012", name = "تعویض مگنت و پولی کمپرسور", periodic = false),
            ServiceSeed(id = "svc_09_013", name = "تعویض بلبرینگ کمپرسور کولر", periodic = false),
            ServiceSeed(id = "svc_09_014", name = "تعویض شیر برقی کمپرسور", periodic = false),
            ServiceSeed(id = "svc_09_015", name = "تعویض کاسه نمد کمپرسور", periodic = false),
            ServiceSeed(id = "svc_09_016", name = "باز و بست رادیاتور کولر (کندانسور)", periodic = false),
            ServiceSeed(id = "svc_09_017", name = "تعویض رادیاتور کولر", periodic = false),
            ServiceSeed(id = "svc_09_018", name = "باز و بست اواپراتور (رادیاتور کولر داخل داشبورد)", periodic = false),
            ServiceSeed(id = "svc_09_019", name = "تعویض اواپراتور", periodic = false),
            ServiceSeed(id = "svc_09_020", name = "تعویض شیر انبساط (اکسپنشن ولو)", periodic = false),
            ServiceSeed(id = "svc_09_021", name = "تعویض درایر (کپسول رطوبت‌گیر / فیلتر درایر)", periodic = false),
            ServiceSeed(id = "svc_09_022", name = "باز و بست شیلنگ‌ها و لوله‌های آلومینیومی کولر", periodic = false),
            ServiceSeed(id = "svc_09_023", name = "تعویض شیلنگ‌ها و لوله‌های کولر", periodic = false),
            ServiceSeed(id = "svc_09_024", name = "پرس شیلنگ کولر (ساخت شیلنگ)", periodic = false),
            ServiceSeed(id = "svc_09_025", name = "تعویض اورینگ‌های سیستم کولر", periodic = false),
            ServiceSeed(id = "svc_09_026", name = "باز و بست رادیاتور بخاری", periodic = false),
            ServiceSeed(id = "svc_09_027", name = "تعویض رادیاتور بخاری", periodic = false),
            ServiceSeed(id = "svc_09_028", name = "باز و بست موتور فن بلوور (پنکه داخل کابین)", periodic = false),
            ServiceSeed(id = "svc_09_029", name = "تعمیر موتور فن بلوور", periodic = false),
            ServiceSeed(id = "svc_09_030", name = "تعویض مقاومت فن بخاری/کولر (رزیستور)", periodic = false),
            ServiceSeed(id = "svc_09_031", name = "تعمیر پنل تنظیمات تهویه مطبوع (دستی / اتوماتیک)", periodic = false),
            ServiceSeed(id = "svc_09_032", name = "تعویض موتور دریچه‌های تهویه (استپ موتورهای بخاری)", periodic = false)
        )),
        Branch(id = "cat_10", name = "برق و الکترونیک خودرو", services = listOf(
            ServiceSeed(id = "svc_10_001", name = "تست سلامت باتری و دینام (با دستگاه)", periodic = true),
            ServiceSeed(id = "svc_10_002", name = "تعویض باتری و سرباتری", periodic = true),
            ServiceSeed(id = "svc_10_003", name = "باز و بست دینام", periodic = false),
            ServiceSeed(id = "svc_10_004", name = "تعمیر دینام", periodic = false),
            ServiceSeed(id = "svc_10_005", name = "تعویض آفتامات دینام", periodic = false),
            ServiceSeed(id = "svc_10_006", name = "تعویض دیود / بالشتک دینام", periodic = false),
            ServiceSeed(id = "svc_10_007", name = "تعویض بلبرینگ دینام", periodic = false),
            ServiceSeed(id = "svc_10_008", name = "تعویض زغال دینام", periodic = false),
            ServiceSeed(id = "svc_10_009", name = "باز و بست استارت", periodic = false),
            ServiceSeed(id = "svc_10_010", name = "تعمیر استارت", periodic = false),
            ServiceSeed(id = "svc_10_011", name = "تعویض اتوماتیک استارت", periodic = false),
            ServiceSeed(id = "svc_10_012", name = "تعویض بوش استارت", periodic = false),
            ServiceSeed(id = "svc_10_013", name = "تعویض زغال استارت", periodic = false),
            ServiceSeed(id = "svc_10_014", name = "تعویض دنده استارت", periodic = false),
            ServiceSeed(id = "svc_10_015", name = "باز و بست سیم‌کشی موتور", periodic = false),
            ServiceSeed(id = "svc_10_016", name = "تعمیر سیم‌کشی موتور", periodic = false),
            ServiceSeed(id = "svc_10_017", name = "تعویض کامل سیم‌کشی موتور", periodic = false),
            ServiceSeed(id = "svc_10_018", name = "باز و بست سیم‌کشی داخل کابین", periodic = false),
            ServiceSeed(id = "svc_10_019", name = "تعمیر سیم‌کشی داخل کابین", periodic = false),
            ServiceSeed(id = "svc_10_020", name = "تعویض سوکت‌های فرعی و لحیم‌کاری", periodic = false),
            ServiceSeed(id = "svc_10_021", name = "رفع اتصالی و عیب‌یابی شبکه برق", periodic = false),
            ServiceSeed(id = "svc_10_022", name = "باز و بست مجموعه شیشه‌بالابر (مکانیکال)", periodic = false),
            ServiceSeed(id = "svc_10_023", name = "تعمیر مجموعه شیشه‌بالابر", periodic = false),
            ServiceSeed(id = "svc_10_024", name = "تعویض موتور الکتریکی شیشه‌بالابر", periodic = false),
            ServiceSeed(id = "svc_10_025", name = "تعویض کلید شیشه‌بالابر", periodic = false),
            ServiceSeed(id = "svc_10_026", name = "باز و بست پمپ قفل مرکزی (محرک درب)", periodic = false),
            ServiceSeed(id = "svc_10_027", name = "تعمیر قفل مرکزی و رگلاژ قفل‌ها", periodic = false),
            ServiceSeed(id = "svc_10_028", name = "باز و بست موتور برف‌پاک‌کن", periodic = false),
            ServiceSeed(id = "svc_10_029", name = "تعمیر موتور برف‌پاک‌کن", periodic = false),
            ServiceSeed(id = "svc_10_030", name = "تعمیر مکانیزم (اهرم‌بندی) برف‌پاک‌کن", periodic = false),
            ServiceSeed(id = "svc_10_031", name = "تعویض پمپ شیشه‌شور", periodic = false),
            ServiceSeed(id = "svc_10_032", name = "تعمیر دسته راهنما و دسته برف‌پاک‌کن", periodic = false),
            ServiceSeed(id = "svc_10_033", name = "تعویض لامپ‌های خودرو (هالوژن، زنون، هدلایت)", periodic = false),
            ServiceSeed(id = "svc_10_034", name = "باز و بست کاسه چراغ جلو", periodic = false),
            ServiceSeed(id = "svc_10_035", name = "باز و بست چراغ خطر عقب", periodic = false),
            ServiceSeed(id = "svc_10_036", name = "تنظیم نور چراغ‌ها", periodic = false),
            ServiceSeed(id = "svc_10_037", name = "باز و بست موتور فن خنک‌کننده رادیاتور", periodic = false),
            ServiceSeed(id = "svc_10_038", name = "تعمیر موتور فن خنک‌کننده", periodic = false),
            ServiceSeed(id = "svc_10_039", name = "تعویض موتور فن خنک‌کننده", periodic = false),
            ServiceSeed(id = "svc_10_040", name = "تعویض پروانه فن", periodic = false),
            ServiceSeed(id = "svc_10_041", name = "تعویض رله فن", periodic = false),
            ServiceSeed(id = "svc_10_042", name = "تعویض مقاومت فن رادیاتور", periodic = false),
            ServiceSeed(id = "svc_10_043", name = "پیکربندی یونیت‌های مالتی‌پلکس", periodic = false),
            ServiceSeed(id = "svc_10_044", name = "دانلود و آپدیت نرم‌افزاری ایسیو (ECU)", periodic = false),
            ServiceSeed(id = "svc_10_045", name = "تعریف سوئیچ و ریموت کنترل", periodic = false),
            ServiceSeed(id = "svc_10_046", name = "تعریف قطعات جدید در شبکه مالتی‌پلکس", periodic = false),
            ServiceSeed(id = "svc_10_047", name = "ریست خطاهای شبکه CAN", periodic = false),
            ServiceSeed(id = "svc_10_048", name = "باز و بست ایسیو (موتور، گیربکس، ایربگ، ABS)", periodic = false)
        )),
        Branch(id = "cat_11", name = "صافکاری و ترمیم بدنه (PDR)", services = listOf(
            ServiceSeed(id = "svc_11_001", name = "رفع قری و صافکاری بدون رنگ (PDR) درب‌ها (هر لنگه)", periodic = false),
            ServiceSeed(id = "svc_11_002", name = "صافکاری بدون رنگ (PDR) گلگیرها (هر لنگه)", periodic = false),
            ServiceSeed(id = "svc_11_003", name = "صافکاری بدون رنگ (PDR) کاپوت (درب موتور)", periodic = false),
            ServiceSeed(id = "svc_11_004", name = "صافکاری بدون رنگ (PDR) درب صندوق", periodic = false),
            ServiceSeed(id = "svc_11_005", name = "صافکاری بدون رنگ (PDR) سقف و ستون (رفع تگرگ‌خوردگی)", periodic = false),
            ServiceSeed(id = "svc_11_006", name = "بادگیری قطعات دوبل بدنه", periodic = false),
            ServiceSeed(id = "svc_11_007", name = "لیسه گیری و قلم‌گیری خط و خش عمیق", periodic = false),
            ServiceSeed(id = "svc_11_008", name = "صافکاری درب‌ها (آماده‌سازی برای بتونه و رنگ)", periodic = false),
            ServiceSeed(id = "svc_11_009", name = "صافکاری گلگیرها (آماده‌سازی برای بتونه و رنگ)", periodic = false),
            ServiceSeed(id = "svc_11_010", name = "صافکاری کاپوت (آماده‌سازی برای بتونه و رنگ)", periodic = false),
            ServiceSeed(id = "svc_11_011", name = "صافکاری درب صندوق (آماده‌سازی برای بتونه و رنگ)", periodic = false),
            ServiceSeed(id = "svc_11_012", name = "صافکاری سقف و کلاف‌ها", periodic = false),
            ServiceSeed(id = "svc_11_013", name = "صافکاری و تعویض رکاب و سینی زیر درب", periodic = false),
            ServiceSeed(id = "svc_11_014", name = "باز و بست، جوشکاری پلاستیک و ترمیم سپر (جلو و عقب)", periodic = false),
            ServiceSeed(id = "svc_11_015", name = "باز و بست و تعویض پوسته سپر", periodic = false),
            ServiceSeed(id = "svc_11_016", name = "شاسی‌کشی و رفع دویدگی شاسی جلو (با دستگاه)", periodic = false),
            ServiceSeed(id = "svc_11_017", name = "شاسی‌کشی و تنظیم شاسی عقب", periodic = false),
            ServiceSeed(id = "svc_11_018", name = "برشکاری، تعویض سرشاسی و جوشکاری CO2", periodic = false),
            ServiceSeed(id = "svc_11_019", name = "باز و بست و تعویض سینی فن جلو", periodic = false),
            ServiceSeed(id = "svc_11_020", name = "کف‌کشی و تعویض سینی صندوق عقب", periodic = false),
            ServiceSeed(id = "svc_11_021", name = "رگلاژ درب‌ها، رفع افتادگی و صداگیری", periodic = false),
            ServiceSeed(id = "svc_11_022", name = "رگلاژ درب موتور (کاپوت) و تنظیم قفل", periodic = false),
            ServiceSeed(id = "svc_11_023", name = "رگلاژ درب صندوق", periodic = false),
            ServiceSeed(id = "svc_11_024", name = "باز و بست و تعویض لولای درب‌ها", periodic = false),
            ServiceSeed(id = "svc_11_025", name = "باز و بست، تعویض و تنظیم آینه بغل", periodic = false)
        )),
        Branch(id = "cat_12", name = "نقاشی، رنگ‌آمیزی و دیتیلینگ", services = listOf(
            ServiceSeed(id = "svc_12_001", name = "آستری، بتونه‌کاری و زیرسازی کامل بدنه", periodic = false),
            ServiceSeed(id = "svc_12_002", name = "زیرسازی و رنگ‌آمیزی کامل خودرو (دوررنگ / تغییر رنگ)", periodic = false),
            ServiceSeed(id = "svc_12_003", name = "رنگ‌آمیزی درب (هر لنگه)", periodic = false),
            ServiceSeed(id = "svc_12_004", name = "رنگ‌آمیزی گلگیر (هر لنگه)", periodic = false),
            ServiceSeed(id = "svc_12_005", name = "رنگ‌آمیزی کاپوت (درب موتور)", periodic = false),
            ServiceSeed(id = "svc_12_006", name = "رنگ‌آمیزی درب صندوق", periodic = false),
            ServiceSeed(id = "svc_12_007", name = "رنگ‌آمیزی سپر جلو و عقب", periodic = false),
            ServiceSeed(id = "svc_12_008", name = "رنگ‌آمیزی سقف و ستون‌ها", periodic = false),
            ServiceSeed(id = "svc_12_009", name = "رنگ‌آمیزی رکاب‌ها و فلاپ‌ها", periodic = false),
            ServiceSeed(id = "svc_12_010", name = "پخت رنگ در اتاق رنگ (کوره رنگ استاندارد)", periodic = false),
            ServiceSeed(id = "svc_12_011", name = "مات‌کردن رنگ بدنه (پاشش کیلر مات)", periodic = false),
            ServiceSeed(id = "svc_12_012", name = "رنگ‌آمیزی رینگ چرخ‌ها", periodic = false),
            ServiceSeed(id = "svc_12_013", name = "احیای رنگ و پولیش چند مرحله‌ای کامل بدنه", periodic = false),
            ServiceSeed(id = "svc_12_014", name = "پولیش تک‌مرحله‌ای (واکس و جلا)", periodic = false),
            ServiceSeed(id = "svc_12_015", name = "اجرای پوشش نانو سرامیک بدنه", periodic = false),
            ServiceSeed(id = "svc_12_016", name = "نصب کاور محافظ بدنه (PPF / بادی فنس)", periodic = false),
            ServiceSeed(id = "svc_12_017", name = "اجرای پوشش نانو سرامیک شیشه‌ها", periodic = false),
            ServiceSeed(id = "svc_12_018", name = "شفاف‌سازی، رفع زردی و پولیش طلق چراغ‌های جلو", periodic = false),
            ServiceSeed(id = "svc_12_019", name = "صفرشویی کامل کابین (سقف، صندلی‌ها، کف و داشبورد)", periodic = false),
            ServiceSeed(id = "svc_12_020", name = "موتورشویی تخصصی", periodic = false)
        )),
        Branch(id = "cat_13", name = "لاستیک و رینگ (Tires & Wheels)", services = listOf(
            ServiceSeed(id = "svc_13_001", name = "باز و بست چرخ (هر عدد)", periodic = false),
            ServiceSeed(id = "svc_13_002", name = "تعویض لاستیک (هر عدد)", periodic = false),
            ServiceSeed(id = "svc_13_003", name = "بالانس کامپیوتری چرخ درجا (روی کار)", periodic = true),
            ServiceSeed(id = "svc_13_004", name = "بالانس کامپیوتری چرخ (خارج از کار)", periodic = true),
            ServiceSeed(id = "svc_13_005", name = "آپارات و پنچرگیری لاستیک تیوپلس", periodic = false),
            ServiceSeed(id = "svc_13_006", name = "تنظیم باد با تزریق نیتروژن", periodic = true),
            ServiceSeed(id = "svc_13_007", name = "تنظیم باد معمولی", periodic = true),
            ServiceSeed(id = "svc_13_008", name = "تاب‌گیری رینگ (فولادی / آلومینیومی)", periodic = false),
            ServiceSeed(id = "svc_13_009", name = "تعویض والف (معمولی)", periodic = false),
            ServiceSeed(id = "svc_13_010", name = "تعویض والف سنسوردار (TPMS)", periodic = false),
            ServiceSeed(id = "svc_13_011", name = "کالیبراسیون و ریست سنسور باد لاستیک (TPMS)", periodic = false),
            ServiceSeed(id = "svc_13_012", name = "جابه‌جایی لاستیک‌ها (Rotation)", periodic = true)
        )),
        Branch(id = "cat_14", name = "تعویض روغن و سرویس دوره‌ای", services = listOf(
            ServiceSeed(id = "svc_14_001", name = "تعویض روغن موتور با دستگاه (ساکشن)", periodic = true),
            ServiceSeed(id = "svc_14_002", name = "تعویض روغن موتور (تخلیه از کارتل)", periodic = true),
            ServiceSeed(id = "svc_14_003", name = "تعویض فیلتر روغن", periodic = true),
            ServiceSeed(id = "svc_14_004", name = "تعویض فیلتر هوا", periodic = true),
            ServiceSeed(id = "svc_14_005", name = "تعویض فیلتر کابین", periodic = true),
            ServiceSeed(id = "svc_14_006", name = "تعویض صافی بنزین", periodic = true),
            ServiceSeed(id = "svc_14_007", name = "تعویض روغن گیربکس دستی", periodic = true),
            ServiceSeed(id = "svc_14_008", name = "تعویض روغن گیربکس اتوماتیک با دستگاه (ساکشن کامل)", periodic = true),
            ServiceSeed(id = "svc_14_009", name = "تعویض روغن گیربکس اتوماتیک (دستی / تخلیه از پیچ)", periodic = true),
            ServiceSeed(id = "svc_14_010", name = "تعویض روغن دیفرانسیل", periodic = true),
            ServiceSeed(id = "svc_14_011", name = "تعویض روغن هیدرولیک فرمان", periodic = true),
            ServiceSeed(id = "svc_14_012", name = "تعویض مایع ترمز با دستگاه", periodic = true),
            ServiceSeed(id = "svc_14_013", name = "تعویض مایع خنک‌کننده (ضدیخ و آب رادیاتور) و هواگیری", periodic = true),
            ServiceSeed(id = "svc_14_014", name = "تزریق مکمل بنزین / انژکتورشوی داخل باک", periodic = true),
            ServiceSeed(id = "svc_14_015", name = "تزریق مکمل روغن / نشت‌گیر موتور", periodic = true),
            ServiceSeed(id = "svc_14_016", name = "گریس‌کاری گاردان و قطعات جلوبندی", periodic = true)
        )),
        Branch(id = "cat_15", name = "تزئینات و آپشن خودرو (Car Accessories)", services = listOf(
            ServiceSeed(id = "svc_15_001", name = "نصب روکش صندلی", periodic = false),
            ServiceSeed(id = "svc_15_002", name = "تعمیر روکش صندلی و فوم‌گیری", periodic = false),
            ServiceSeed(id = "svc_15_003", name = "نصب کفپوش (قالبی / سه‌بعدی)", periodic = false),
            ServiceSeed(id = "svc_15_004", name = "نصب دورفرمان (دوختی / حلقه‌ای)", periodic = false),
            ServiceSeed(id = "svc_15_005", name = "نصب پرده شیشه (عقب / جانبی)", periodic = false),
            ServiceSeed(id = "svc_15_006", name = "نصب سیستم صوتی (رادیوپخش / مانیتور اندروید)", periodic = false),
            ServiceSeed(id = "svc_15_007", name = "نصب باند / بلندگو", periodic = false),
            ServiceSeed(id = "svc_15_008", name = "نصب آمپلی‌فایر و ساب‌ووفر", periodic = false),
            ServiceSeed(id = "svc_15_009", name = "نصب دوربین دنده‌عقب / دوربین 360 درجه", periodic = false),
            ServiceSeed(id = "svc_15_010", name = "نصب سنسور دنده‌عقب", periodic = false),
            ServiceSeed(id = "svc_15_011", name = "نصب دزدگیر (ساده / تصویری)", periodic = false),
            ServiceSeed(id = "svc_15_012", name = "نصب ردیاب (GPS)", periodic = false),
            ServiceSeed(id = "svc_15_013", name = "نصب صندوق‌پران برقی", periodic = false),
            ServiceSeed(id = "svc_15_014", name = "نصب پاور ویندوز (شیشه‌بالابر اتوماتیک)", periodic = false)
        )),
        Branch(id = "cat_16", name = "شیشه خودرو (Auto Glass)", services = listOf(
            ServiceSeed(id = "svc_16_001", name = "باز و بست شیشه جلو", periodic = false),
            ServiceSeed(id = "svc_16_002", name = "تعویض شیشه جلو", periodic = false),
            ServiceSeed(id = "svc_16_003", name = "ترمیم سنگ‌خوردگی و ترک شیشه جلو", periodic = false),
            ServiceSeed(id = "svc_16_004", name = "باز و بست شیشه عقب", periodic = false),
            ServiceSeed(id = "svc_16_005", name = "تعویض شیشه عقب", periodic = false),
            ServiceSeed(id = "svc_16_006", name = "باز و بست شیشه درب‌ها (جانبی)", periodic = false),
            ServiceSeed(id = "svc_16_007", name = "تعویض شیشه درب‌ها (جانبی)", periodic = false),
            ServiceSeed(id = "svc_16_008", name = "تعویض شیشه لچکی / سانروف", periodic = false),
            ServiceSeed(id = "svc_16_009", name = "تعویض نوار آب‌بندی شیشه‌ها", periodic = false),
            ServiceSeed(id = "svc_16_010", name = "نصب برچسب دودی شیشه‌ها (نصب فیلم سولار)", periodic = false),
            ServiceSeed(id = "svc_16_011", name = "پولیش و رفع خط و خش شیشه", periodic = false),
            ServiceSeed(id = "svc_16_012", name = "نصب و تعویض آینه داخل کابین", periodic = false)
        )),
        Branch(id = "cat_17", name = "اگزوز و کاتالیزور (Exhaust System)", services = listOf(
            ServiceSeed(id = "svc_17_001", name = "باز و بست کاتالیزور", periodic = false),
            ServiceSeed(id = "svc_17_002", name = "تعویض کاتالیزور", periodic = false),
            ServiceSeed(id = "svc_17_003", name = "شستشو و احیای کاتالیزور", periodic = false),
            ServiceSeed(id = "svc_17_004", name = "تخلیه شبکه کاتالیزور", periodic = false),
            ServiceSeed(id = "svc_17_005", name = "باز و بست منبع اگزوز (عقب / وسط)", periodic = false),
            ServiceSeed(id = "svc_17_006", name = "تعویض منبع اگزوز (عقب / وسط)", periodic = false),
            ServiceSeed(id = "svc_17_007", name = "تعمیر و جوشکاری منبع اگزوز", periodic = false),
            ServiceSeed(id = "svc_17_008", name = "باز و بست لوله رابط اگزوز", periodic = false),
            ServiceSeed(id = "svc_17_009", name = "تعویض لوله رابط اگزوز", periodic = false),
            ServiceSeed(id = "svc_17_010", name = "تعمیر و جوشکاری لوله اگزوز", periodic = false),
            ServiceSeed(id = "svc_17_011", name = "تعویض واشر گلویی اگزوز", periodic = false),
            ServiceSeed(id = "svc_17_012", name = "تعویض لاستیک / منجید نگهدارنده اگزوز", periodic = false),
            ServiceSeed(id = "svc_17_013", name = "نصب سر اگزوز (تزئینی)", periodic = false)
        )),
        Branch(id = "cat_18", name = "اسپرت و تیونینگ (Sport & Tuning)", services = listOf(
            ServiceSeed(id = "svc_18_001", name = "ریمپ نرم‌افزاری ایسیو (ECU Remap) جهت افزایش شتاب", periodic = false),
            ServiceSeed(id = "svc_18_002", name = "ریمپ ایسیو جهت کاهش دمای کارکرد فن", periodic = false),
            ServiceSeed(id = "svc_18_003", name = "ریمپ ایسیو جهت حذف محدودیت سرعت / کاتاف", periodic = false),
            ServiceSeed(id = "svc_18_004", name = "نصب هدرز (Headers)", periodic = false),
            ServiceSeed(id = "svc_18_005", name = "نصب کیت مکش هوا (Cold Air Intake)", periodic = false),
            ServiceSeed(id = "svc_18_006", name = "نصب سیستم اگزوز اسپرت (منبع / کیت کامل)", periodic = false),
            ServiceSeed(id = "svc_18_007", name = "نصب و تنظیم سیستم تعلیق اسپرت (کمک‌های پنوماتیک)", periodic = false),
            ServiceSeed(id = "svc_18_008", name = "نصب و تنظیم سیستم تعلیق اسپرت (کمک‌های کویل‌اوور / ریگلاژی)", periodic = false),
            ServiceSeed(id = "svc_18_009", name = "نصب کیت بدنه (بادی کیت / اسپویلر / دیفیوزر)", periodic = false),
            ServiceSeed(id = "svc_18_010", name = "نصب رینگ و لاستیک سایز بزرگ (سایزآپ)", periodic = false),
            ServiceSeed(id = "svc_18_011", name = "نصب استرس بار (میله تعادل)", periodic = false),
            ServiceSeed(id = "svc_18_012", name = "ارتقاء سیستم ترمز (نصب دیسک سوراخ‌دار و خنک‌شونده)", periodic = false)
        ))
    )

    /** Name-only catalog view (builds a list on every call). */
    fun branchNames(): List<String> = branches.map { it.name }

    /**
     * Finds the branch whose display name equals branchName exactly and returns its service names
     * in declared order. An unknown or differently spelled branch name yields an empty list rather
     * than null, so callers cannot tell a missing branch from a branch with no services. Branch
     * names here are all distinct, so the first match is the only match. For example, passing
     * cat_02's name returns its ten names, from svc_02_001 to svc_02_010 in order.
     */
    fun servicesOf(branchName: String): List<String> =
        branches.firstOrNull { it.name == branchName }?.services?.map { it.name } ?: emptyList()

    /**
     * Flattens every branch's services in branch order, maps each to its name and then drops
     * repeated names with distinct, which keeps the first occurrence. The one repeated name
     * therefore shows up once, at its cat_08 position, and the svc_14_006 copy is dropped. The
     * result can be shorter than the total number of ServiceSeed entries, so its size should not
     * be used as a service count. A new list is built on each call.
     */
    fun allServices(): List<String> =
        branches.flatMap { it.services }.map { it.name }.distinct()

    /**
     * Returns the first branch, in list order, that lists a service with exactly this name, or
     * null when none does. For the name shared by svc_08_010 and svc_14_006 the result is always
     * the cat_08 branch, never cat_14. Because the whole Branch is returned, callers get its id
     * and full service list as well as its name. The cost grows with the total number of services,
     * since each branch's services are scanned in turn until a match.
     */
    fun branchForService(serviceName: String): Branch? =
        branches.firstOrNull { branch -> branch.services.any { it.name == serviceName } }

    /** The id ("svc_18_001") of the first built-in service with this NAME,
     *  or null if none matches. */
    fun serviceIdForName(serviceName: String): String? =
        branches.asSequence()
            .flatMap { it.services.asSequence() }
            .firstOrNull { it.name == serviceName }
            ?.id

    /** True if the built-in service (by NAME) is flagged periodic. */
    fun isPeriodicService(serviceName: String): Boolean =
        branches.asSequence()
            .flatMap { it.services.asSequence() }
            .firstOrNull { it.name == serviceName }
            ?.periodic == true

    /**
     * A branch of the catalog: an id in the cat_NN form, a display name that servicesOf matches
     * against, and its ServiceSeed entries in display order. As a data class it compares by value,
     * so two Branch instances with the same id, name and an equal services list are equal.
     */
    data class Branch(
        val id: String,
        val name: String,
        val services: List<ServiceSeed>,
    )

    /**
     * One catalog service: an id in the svc_NN_MMM form, the display name every lookup matches on,
     * and whether the service is periodic. The periodic flag defaults to false. The catalog passes
     * it explicitly for every entry, so removing the argument from an entry marks it non-periodic.
     * isPeriodicService reads the flag from the first entry whose name matches, and returns false
     * both for entries flagged false and for names not found at all.
     */
    data class ServiceSeed(
        val id: String,
        val name: String,
        val periodic: Boolean = false,
    )
}

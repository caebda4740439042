/*
 * Keeps the car-model and service/fault choice lists used by pickers, merging fixed defaults with
 * user-added entries kept as JSON array strings in one private SharedPreferences file. Reads go
 * through getCustomList, which parses the stored array for a key. Writes go through
 * addToCustomList, which filters blanks and duplicates, or through restoreCustomLists, which
 * overwrites both arrays at once. The fault list is built from the enabled service catalog,
 * falling back to the full catalog, rather than from the built-in fault list. Both merged lists
 * are deduplicated and sorted, then end with a fixed catch-all entry.
 */
package ir.dordabex.customermanager

import android.content.Context

import org.json.JSONArray

object VehicleOptionsPrefs {
    private const val PREFS_NAME = "vehicle_options_prefs"
    /**
     * Each key stores its list as the text of a JSON array of strings, for example ["A","B"].
     */
    private const val KEY_CUSTOM_MODELS = "custom_models"
    private const val KEY_CUSTOM_FAULTS = "custom_faults"

    /**
     * Built-in models merged into getAllModels. addToCustomList also checks against this list for
     * both keys, so a custom fault that matches a model name is rejected too.
     */
    private val defaultModels = listOf(
        "پژو ۲۰۶", "پژو ۲۰۶ SD", "پژو ۲۰۷", "پژو ۲۰۷ اتوماتیک",
        "پژو ۴۰۵", "پژو پارس", "پژو پارس ELX", "پژو ۳۰۱", "پژو RD", "پژو ۴۰۵ GLX",
        "سمند", "سمند LX", "سمند EF7", "سمند سورن", "سمند سورن پلاس",
        "دنا", "دنا پلاس", "دنا پلاس توربو",
        "تارا", "تارا اتوماتیک",
        "رانا", "رانا پلاس",
        "آریسان", "پیکان", "پیکان وانت", "روآ",
        "هایما S5", "هایما S7", "هایما ۸S", "ری‌را", "پراید ۱۱۱", "پراید ۱۳۱", "پراید ۱۳۲", "پراید ۱۴۱", "پراید صبا", "پراید هاچبک",
        "تیبا", "تیبا ۲",
        "ساینا", "ساینا S", "ساینا اتوماتیک",
        "کوییک", "کوییک R", "کوییک اتوماتیک", "کوییک S",
        "شاهین", "شاهین G",
        "آریا", "سایپا ۱۵۱", "وانت نیسان", "وانت زامیاد",
        "ریو", "سیتروئن زانتیا", "زانتیا",
        "ال۹۰ (تندر ۹۰)", "پارس تندر", "تندر ۹۰ پلاس",
        "ساندرو", "ساندرو استپ‌وی",
        "رنو مگان", "رنو کپچر", "رنو داستر",
        "رنو تلیسمان", "رنو کولیوس", "رنو پارس",
        "MVM 110", "MVM 110S", "MVM 315", "MVM 315 هاچبک", "MVM 550", "MVM X22", "MVM X22 پرو", "MVM X33", "MVM X33S", "MVM X55 پرو",
        "چری تیگو ۵", "چری تیگو ۷", "چری تیگو ۷ پرو", "چری تیگو ۸", "چری تیگو ۸ پرو",
        "چری آریزو ۵", "چری آریزو ۶", "چری آریزو ۶ پرو",
        "فونیکس FX",
        "فونیکس تیگو ۸ پرومکس", "فونیکس اریزو ۸",
        "برلیانس H220", "برلیانس H230", "برلیانس H320", "برلیانس H330", "برلیانس C3", "برلیانس V5", "برلیانس کراس",
        "جک J4", "جک J5", "جک S3", "جک S5", "جک K7", "جک T8",
        "لیفان ۶۲۰", "لیفان ۸۲۰", "لیفان X50", "لیفان X60",
        "چانگان CS35", "چانگان CS55", "چانگان ایدو",
        "دانگ‌فنگ H30 کراس",
        "زوتی آریو",
        "هایما S5 توربو",
        "بسترن B30", "بسترن B50",
        "کی‌ام‌سی J7", "کی‌ام‌سی T8", "کی‌ام‌سی K7",
        "فردا SX5", "فردا T5",
        "ایکس‌سایت X5", "ایکس‌سایت X7",
        "بایک سنووا X25", "بایک سنووا D50", "بایک X55",
        "گریت‌وال وینگل",
        "هاوال H2", "هاوال H6", "هاوال جولیان",
        "لاماری ایما", "آسنا", "شاهین پلاس",
        "کیا سراتو", "کیا سراتو اپتیما", "کیا اپتیما", "کیا اسپورتیج", "کیا سورنتو", "کیا ریو", "کیا پیکانتو", "کیا سلتوس", "کیا کارنیوال", "کیا موهاوی",
        "هیوندای سوناتا", "هیوندای النترا", "هیوندای توسان", "هیوندای سانتافه", "هیوندای اکسنت", "هیوندای i20", "هیوندای i30", "هیوندای ورنا", "هیوندای آزرا",
        "تویوتا کرولا", "تویوتا کمری", "تویوتا راو۴", "تویوتا لندکروزر", "تویوتا پرادو", "تویوتا یاریس", "تویوتا هایلوکس",
        "هوندا سیویک", "هوندا CR-V", "هوندا آکورد",
        "نیسان ماکسیما", "نیسان جوک", "نیسان قشقایی", "نیسان تیانا", "نیسان ایکس‌تریل",
        "مزدا ۳", "مزدا ۲", "مزدا ۶", "مزدا وانت",
        "میتسوبیشی ASX", "میتسوبیشی اوتلندر",
        "سوزوکی ویتارا", "سوبارو",
        "فولکس گلف", "فولکس پاسات", "فولکس تیگوان",
        "بی‌ام‌و سری ۳", "بی‌ام‌و سری ۵", "بی‌ام‌و X3", "بی‌ام‌و X5",
        "بنز C کلاس", "بنز E کلاس", "بنز S کلاس", "بنز GLC",
        "سیتروئن C3", "سیتروئن C5",
        "دی‌اس ۳", "دی‌اس ۵", "دی‌اس ۶", "دی‌اس ۷",
        "ولوو XC60", "ولوو S60",
        "اسکودا اوکتاویا",
        "فیات ۵۰۰",
        "دیگنیتی", "فیدلیتی",
        "آریو", "ریگان کوپا", "ریگان T5"
    )

    /**
     * getAllFaults does not read this list. It is used only for duplicate checks in
     * addToCustomList and through getDefaultFaults.
     */
    private val defaultFaults = listOf(
        "شارژ کمک فنر",
        "شارژ کمک فنر گازی",
        "شارژ گوی زانتیا",
        "تعمیر جلوبندی",
        "تعمیر تلسکوپی",
        "تعمیر تلسکوپی برقی",
        "تعمیر جعبه فرمان",
        "تعمیر جعبه فرمان هیدرولیک",
        "تعمیر ECU",
        "تعمیر فرمان برقی",
        "تعمیر کمک فنر",
        "تعمیر مدار هیدرولیک زانتیا",
        "تعمیر پمپ هیدرولیک",
        "تعمیر یونیت فرمان",
        "تعویض رام موتور",
        "تعویض یا تعمیر اکسل عقب",
        "تنظیم فرمان و چرخ",
        "عیب‌یابی شبکه برقی خودرو",
        "کالیبراسیون سنسور گشتاور",
        "کالیبره فرمان برقی",
        "نصب فرمان برقی",
        "تعمیر کامل موتور",
        "تعمیر سرسیلندر",
        "تعویض واشر سرسیلندر",
        "تعویض تسمه تایم",
        "تعمیر گیربکس",
        "تعمیر گیربکس اتوماتیک",
        "تعویض دیسک و صفحه",
        "تعمیر سیستم تعلیق",
        "تعویض کمک فنر",
        "تعمیر ترمز",
        "تعویض لنت ترمز",
        "تعویض دیسک ترمز",
        "تعمیر سیستم خنک‌کننده",
        "تعویض رادیاتور",
        "تعویض واترپمپ",
        "تعویض ترموستات",
        "سرویس دوره‌ای",
        "تعویض روغن موتور",
        "تعویض فیلتر روغن",
        "تعویض فیلتر هوا",
        "تعویض فیلتر کابین",
        "تعویض روغن گیربکس",
        "تنظیم موتور",
        "دیاگ",
        "تعمیر برق خودرو",
        "تعمیر سیستم هیدرولیک فرمان",
        "سایر عملیات"
    )
    /**
     * Defaults plus custom entries go through distinct(), so a custom entry equal to a default
     * appears once. sorted() uses plain String ordering by character code, not locale collation.
     * The catch-all entry is appended after sorting, so it always comes last. For example,
     * defaults plus custom ["X"] give the sorted union followed by the catch-all.
     */
    fun getAllModels(context: Context): List<String> {
        val customModels = getCustomList(context, KEY_CUSTOM_MODELS)
        return (defaultModels + customModels).distinct().sorted() + "سایر"
    }

    fun getAllFaults(context: Context): List<String> {
        val customFaults = getCustomList(context, KEY_CUSTOM_FAULTS)

        // Falls back to the full catalog when no services are enabled
        val catalog = ServiceCatalogPrefs.getEnabledServices(context).takeIf { it.isNotEmpty() }
            ?: ServiceCatalog.allServices()

        // As with models, the catch-all is added after sort() so it stays at the end rather than
        // landing in sorted position.
        return (catalog + customFaults).distinct().sorted() + "سایر عملیات"
    }

    fun addCustomModel(context: Context, value: String) {
        addToCustomList(context, KEY_CUSTOM_MODELS, value)
    }

    fun addCustomFault(context: Context, value: String) {
        addToCustomList(context, KEY_CUSTOM_FAULTS, value)
    }

    fun getCustomModelsForBackup(context: Context): List<String> =
        getCustomList(context, KEY_CUSTOM_MODELS)

    fun getCustomFaultsForBackup(context: Context): List<String> =
        getCustomList(context, KEY_CUSTOM_FAULTS)

    /**
     * Replaces both stored arrays wholesale with the given lists. Unlike addToCustomList, it does
     * no blank filtering and no duplicate checks. apply() commits to memory at once and writes to
     * disk in the background.
     */
    fun restoreCustomLists(context: Context, models: List<String>, faults: List<String>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_CUSTOM_MODELS, JSONArray(models).toString())
            .putString(KEY_CUSTOM_FAULTS, JSONArray(faults).toString())
            .apply()
    }

    /**
     * A missing key falls back to "[]" and yields an empty list. Stored text that is not a valid
     * JSON array makes the JSONArray constructor throw JSONException, which reaches every caller.
     */
    private fun getCustomList(context: Context, key: String): List<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(key, "[]") ?: "[]"
        val jsonArray = JSONArray(jsonStr)
        return (0 until jsonArray.length()).map { jsonArray.getString(it) }
    }

    private fun addToCustomList(context: Context, key: String, value: String) {
        // Blank or whitespace-only input is ignored without writing anything.
        if (value.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val current = getCustomList(context, key).toMutableList()
        // Matching is exact and case-sensitive, so "abc" and "abc " count as different values.
        // When the value is already present, the stored array is left untouched.
        if (value !in current && value !in defaultModels && value !in defaultFaults) {
            current.add(value)
            val jsonArray = JSONArray(current)
            // The whole updated array is rewritten under the key, keeping insertion order. Sorting
            // happens only when the lists are read through getAllModels or getAllFaults.
            prefs.edit().putString(key, jsonArray.toString()).apply()
        }
    }
    /**
     * Returns the same list instance on every call, not a fresh copy.
     */
    fun getDefaultFaults(): List<String> = defaultFaults
    fun getDefaultModels(): List<String> = defaultModels
}

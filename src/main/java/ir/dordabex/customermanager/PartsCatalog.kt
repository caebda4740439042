/*
 * Supplies the name lists the customer manager picks from: a fixed built-in catalog of parts
 * grouped by workshop branch, plus editable lists of custom parts, stores and technicians. The
 * editable lists are kept as JSON arrays under separate keys of one private SharedPreferences
 * file. Each call rereads storage through readList and writes the whole list back through
 * writeList, so nothing is cached in memory. getAllParts merges the catalog, filtered by the
 * branches WorkshopPrefs reports, with the custom parts. The add and update methods trim input and
 * drop blanks and duplicates before writing.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

object PartsCatalog {
    /**
     * All three editable lists share this one preferences file and differ only by key.
     */
    private const val PREFS_NAME = "parts_catalog_prefs"
    private const val KEY_CUSTOM_PARTS = "custom_parts"
    private const val KEY_STORES = "stores"
    private const val KEY_TECHNICIANS = "technicians"

    /**
     * Keys are branch names and values are part names. Some parts appear under several branches,
     * for example "باتری" and "روغن ترمز", so flattening this map yields duplicates that callers
     * remove with distinct.
     */
    private val partsByBranch = mapOf(
        "مکانیکی" to listOf(
            "واشر سرسیلندر",
            "تسمه تایم",
            "تسمه دینام",
            "واترپمپ",
            "ترموستات",
            "شمع",
            "وایر شمع",
            "کویل",
            "رینگ موتور",
            "پیستون",
            "یاتاقان",
            "سوپاپ",
            "گاید سوپاپ",
            "کاسه‌نمد میل‌لنگ",
            "اویل پمپ",
            "زنجیر تایم",
            "دسته موتور",
            "رادیاتور",
            "شلنگ رادیاتور",
            "درب رادیاتور",
            "منبع انبساط"
        ),
        "جلوبندی و تعلیق" to listOf(
            "سیبک فرمان",
            "سیبک طبق",
            "طبق چرخ",
            "بوش طبق",
            "میل تعادل",
            "بوش میل تعادل",
            "کمک فنر جلو",
            "کمک فنر عقب",
            "فنر لول",
            "بلبرینگ چرخ",
            "توپی چرخ",
            "پلوس",
            "گردگیر پلوس",
            "سگدست",
            "لاستیک چاکدار",
            "بوش اکسل",
            "دسته موتور تعلیق"
        ),
        "برق خودرو" to listOf(
            "باتری",
            "دینام",
            "استارت",
            "اتومات استارت",
            "دیود دینام",
            "فیوز",
            "رله",
            "سیم‌کشی",
            "سنسور دور موتور",
            "سنسور اکسیژن",
            "سنسور دمای آب",
            "چراغ جلو",
            "چراغ عقب",
            "لامپ",
            "بوق",
            "موتور شیشه‌بالابر",
            "قفل مرکزی",
            "ECU"
        ),
        "تعویض روغن و سرویس دوره‌ای" to listOf(
            "روغن موتور",
            "روغن گیربکس",
            "روغن ترمز",
            "روغن هیدرولیک",
            "فیلتر روغن",
            "فیلتر هوا",
            "فیلتر کابین",
            "فیلتر بنزین",
            "ضدیخ",
            "مایع خنک‌کننده",
            "مایع شیشه‌شور",
            "واشر کارتل"
        ),
        "گیربکس" to listOf(
            "دیسک کلاچ",
            "صفحه کلاچ",
            "بلبرینگ کلاچ",
            "کابل کلاچ",
            "سیلندر کلاچ",
            "فلایویل",
            "دنده گیربکس",
            "کاسه‌نمد گیربکس",
            "بوش دسته‌دنده",
            "واشر گیربکس",
            "روغن گیربکس اتوماتیک",
            "فیلتر گیربکس"
        ),
        "کولر و تهویه" to listOf(
            "کمپرسور کولر",
            "کندانسور",
            "اواپراتور",
            "گاز کولر R134",
            "فیلتر درایر",
            "شلنگ کولر",
            "پروانه فن",
            "رزیستور فن",
            "دریچه انبساط",
            "فیلتر کابین کولر"
        ),
        "ترمز" to listOf(
            "لنت ترمز جلو",
            "لنت ترمز عقب",
            "دیسک ترمز",
            "کاسه چرخ",
            "بوستر ترمز",
            "سیلندر ترمز",
            "شلنگ ترمز",
            "روغن ترمز",
            "سنسور ABS",
            "کابل ترمز دستی",
            "خار لنت"
        ),
        "فرمان برقی (EPS)" to listOf(
            "موتور فرمان برقی",
            "سنسور گشتاور",
            "یونیت فرمان (ECU)",
            "کلاچ فرمان برقی",
            "سیم‌کشی فرمان برقی",
            "بلبرینگ ستون فرمان"
        ),
        "فرمان هیدرولیک" to listOf(
            "پمپ هیدرولیک",
            "جعبه فرمان",
            "شلنگ هیدرولیک",
            "روغن هیدرولیک",
            "مخزن هیدرولیک",
            "کاسه‌نمد جعبه فرمان",
            "گوی زانتیا",
            "کره هیدرولیک"
        ),
        "لاستیک و رینگ" to listOf(
            "لاستیک",
            "رینگ",
            "والو",
            "وزنه بالانس",
            "تیوب",
            "پیچ رینگ",
            "قالپاق"
        ),
        "صافکاری" to listOf(
            "درب",
            "گلگیر",
            "سپر",
            "کاپوت",
            "درب صندوق",
            "رکاب",
            "سینی جلو",
            "شاسی"
        ),
        "نقاشی خودرو" to listOf(
            "رنگ",
            "کیلر",
            "آستر",
            "بتونه",
            "تینر",
            "سنباده",
            "چسب نواری",
            "پولیش"
        ),
        "باتری‌سازی" to listOf(
            "باتری",
            "بست باتری",
            "کابل باتری",
            "ترمینال باتری",
            "آب باتری"
        ),
        "تزئینات خودرو" to listOf(
            "کفپوش",
            "روکش صندلی",
            "دزدگیر",
            "ضبط",
            "بلندگو",
            "آمپلی‌فایر",
            "مانیتور",
            "دوربین دنده عقب",
            "سنسور دنده عقب",
            "باربند"
        ),
        "شیشه خودرو" to listOf(
            "شیشه جلو",
            "شیشه عقب",
            "شیشه بغل",
            "برف پاک‌کن",
            "تیغه برف پاک‌کن",
            "آینه بغل",
            "لاستیک دور شیشه",
            "شیشه دودی"
        ),
        "دیسک و صفحه و کلاچ" to listOf(
            "دیسک کلاچ",
            "صفحه کلاچ",
            "بلبرینگ کلاچ",
            "فلایویل",
            "کابل کلاچ",
            "سیلندر کلاچ"
        ),
        "توربو و سوپرشارژر" to listOf(
            "توربوشارژر",
            "اینترکولر",
            "وستگیت",
            "شلنگ توربو",
            "واشر توربو",
            "بلوآف"
        ),
        "سوخت‌رسانی" to listOf(
            "پمپ بنزین",
            "انژکتور",
            "رگولاتور فشار",
            "فیلتر بنزین",
            "مخزن CNG",
            "رگولاتور CNG",
            "شیر برقی گاز",
            "فیلتر گاز"
        ),
        "اگزوز و کاتالیزور" to listOf(
            "اگزوز",
            "منبع اگزوز",
            "کاتالیزور",
            "سنسور اکسیژن",
            "واشر اگزوز",
            "لوله اگزوز"
        ),
        "اسپرت و تیونینگ" to listOf(
            "اسپویلر",
            "بادگیر",
            "اگزوز اسپرت",
            "فنر اسپرت",
            "کمک اسپرت",
            "هدرز",
            "فیلتر هوای اسپرت",
            "کیت بدنه"
        )
    )

    fun getAllParts(context: Context): List<String> {
        // قطعات شعبه‌های ارائه‌شده توسط تعمیرگاه؛ اگر شعبه‌ای انتخاب نشده باشد همه قطعات، به‌علاوه قطعات سفارشی.
        val offered = WorkshopPrefs.getOfferedServices(context)
        // An empty offered set means no branch filter, so the whole catalog is used.
        val base = if (offered.isEmpty()) {
            partsByBranch.values.flatten()
        } else {
            // An offered name with no entry in the map adds nothing rather than failing.
            offered.flatMap { partsByBranch[it] ?: emptyList() }
        }
        val custom = getCustomParts(context)
        // distinct merges parts shared by branches and custom entries that equal a catalog part.
        // sorted uses plain String ordering by character code, not locale-aware collation.
        return (base + custom).distinct().sorted()
    }

    fun getCustomParts(context: Context): List<String> =
        readList(context, KEY_CUSTOM_PARTS)

    fun addCustomPart(context: Context, value: String) {
        val clean = value.trim()
        if (clean.isEmpty()) return
        // Checks against the whole catalog, not only the offered branches. A part already built in
        // is therefore never stored as custom, even when its branch is currently filtered out of
        // getAllParts.
        if (clean in partsByBranch.values.flatten()) return
        val current = getCustomParts(context).toMutableList()
        // A value already in the list is silently ignored, so calling this twice with " x" and "x"
        // stores one entry.
        if (clean !in current) {
            current.add(clean)
            writeList(context, KEY_CUSTOM_PARTS, current)
        }
    }

    fun getStores(context: Context): List<String> =
        readList(context, KEY_STORES)

    /**
     * Follows the same trim, blank and duplicate rules as addCustomPart, but with no catalog
     * check.
     */
    fun addStore(context: Context, value: String) {
        val clean = value.trim()
        if (clean.isEmpty()) return
        val current = getStores(context).toMutableList()
        if (clean !in current) {
            current.add(clean)
            writeList(context, KEY_STORES, current)
        }
    }

    fun getTechnicians(context: Context): List<String> =
        readList(context, KEY_TECHNICIANS)

    fun addTechnician(context: Context, value: String) {
        val clean = value.trim()
        if (clean.isEmpty()) return
        val current = getTechnicians(context).toMutableList()
        if (clean !in current) {
            current.add(clean)
            writeList(context, KEY_TECHNICIANS, current)
        }
    }

    // ویرایش نام تکنسین؛ درصورت تکراری شدن اعمال نمی‌شود
    fun updateTechnician(context: Context, oldName: String, newName: String): Boolean {
        // Only the new name is trimmed. oldName must match a stored entry exactly.
        val clean = newName.trim()
        if (clean.isEmpty()) return false
        val list = getTechnicians(context).toMutableList()
        val idx = list.indexOf(oldName)
        if (idx < 0) return false
        // Renaming to the same name is allowed and rewrites the list unchanged. With [A, B],
        // renaming A to B returns false and nothing is written.
        if (clean != oldName && clean in list) return false
        // Replacing in place keeps the technician at its original position in the list.
        list[idx] = clean
        writeList(context, KEY_TECHNICIANS, list)
        return true
    }

    fun removeTechnician(context: Context, name: String) {
        val list = getTechnicians(context).toMutableList()
        // Writes only when something was removed. Because writeList stores distinct values, at
        // most one entry can match.
        if (list.remove(name)) writeList(context, KEY_TECHNICIANS, list)
    }

    fun removeCustomPart(context: Context, name: String) {
        val current = getCustomParts(context).toMutableList()
        if (current.remove(name)) writeList(context, KEY_CUSTOM_PARTS, current)
    }

    /**
     * Replaces the stored lists with the given ones, not merging them.
     */
    fun restoreLists(context: Context, customParts: List<String>, stores: List<String>,
                     technicians: List<String> = emptyList()) {
        // Custom parts and stores are always overwritten, even with empty lists, which clears
        // them.
        writeList(context, KEY_CUSTOM_PARTS, customParts)
        writeList(context, KEY_STORES, stores)
        // An empty technicians list, including the default, leaves the stored technicians as they
        // were.
        if (technicians.isNotEmpty()) writeList(context, KEY_TECHNICIANS, technicians)
    }

    /**
     * Builds a new fixed list on each call. It does not read preferences, so it needs no Context.
     */
    fun getUnits(): List<String> = listOf(
        "عدد", "عدد بسته", "جفت", "دست", "ست", "سرویس",
        "لیتر", "میلی‌لیتر", "کیلوگرم", "گرم", "متر",
        "سانتی‌متر", "حلقه", "شاخه", "رول", "قوطی",
        "تیوب", "کارتن", "بسته"
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun readList(context: Context, key: String): List<String> {
        // A missing key falls back to an empty JSON array, so a fresh install reads as an empty
        // list.
        val json = prefs(context).getString(key, "[]") ?: "[]"
        return try {
            val array = JSONArray(json)
            buildList { for (i in 0 until array.length()) add(array.getString(i)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun writeList(context: Context, key: String, values: List<String>) {
        // distinct keeps the first occurrence of each value, so duplicates never reach storage.
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a read right after this call already sees the new list.
        prefs(context).edit().putString(key, JSONArray(values.distinct()).toString()).apply()
    }
}

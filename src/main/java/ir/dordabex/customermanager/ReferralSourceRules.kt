package ir.dordabex.customermanager

/**
 * منبع‌های رسمی اکتساب مشتری و سازگاری با مقادیر قدیمی.
 */
object ReferralSourceRules {

    private const val LEGACY_SUFFIX = " (قدیمی)"
    const val UNKNOWN_LABEL = "نامشخص"

    val OPTIONS: List<String> = listOf(
        "سایت",
        "دیوار / شیپور",
        "هوش مصنوعی",
        "مشتری دائم",
        "معرفی دوستان یا مشتری\u200Cها",
        "اینستاگرام",
        "مراجعه حضوری"
    )

    /**
     * نگاشت صریح مقادیر قدیمی به گزینه‌های رسمی.
     */
    val LEGACY_MAP: Map<String, String> = linkedMapOf(
        "گوگل" to "سایت",
        "سایت" to "سایت",
        "دیوار" to "دیوار / شیپور",
        "شیپور" to "دیوار / شیپور",
        "معرفی مشتری" to "معرفی دوستان یا مشتری\u200Cها",
        "معرفی دوستان" to "معرفی دوستان یا مشتری\u200Cها",
        "اینستاگرام" to "اینستاگرام",
        "مراجعه حضوری" to "مراجعه حضوری"
    )

    private val ALIASES: Map<String, String> = mapOf(
        "google" to "سایت",
        "website" to "سایت",
        "وب\u200Cسایت" to "سایت",
        "وبسایت" to "سایت",
        "دیوار/شیپور" to "دیوار / شیپور",
        "instagram" to "اینستاگرام"
    )

    /** کلید مقایسه: یکسان‌سازی ی و ک عربی، حذف نیم‌فاصله و فاصله‌های اضافه، حروف کوچک. */
    private fun key(value: String): String {
        val persian = value.trim()
            .replace('\u064A', '\u06CC')
            .replace('\u0643', '\u06A9')
            .replace("\u200C", "")
        return Regex("\\s+").replace(persian, " ").lowercase()
    }

    /**
     * مقدار ذخیره‌شده را به گزینه رسمی متناظر تبدیل می‌کند؛ اگر
     * نگاشتی پیدا نشود همان مقدار برمی‌گردد.
     */
    fun migrateLegacy(stored: String): String {
        if (stored.isBlank() || stored in OPTIONS) return stored
        LEGACY_MAP[stored]?.let { return it }
        val normalized = key(stored)
        // Lookups run in order: exact option, exact LEGACY_MAP key, normalized option, normalized
        // LEGACY_MAP key, then alias. The first match wins, and a value with no match is returned
        // unchanged.
        OPTIONS.firstOrNull { key(it) == normalized }?.let { return it }
        LEGACY_MAP.entries.firstOrNull { key(it.key) == normalized }?.let { return it.value }
        return ALIASES.entries.firstOrNull { key(it.key) == normalized }?.value ?: stored
    }

    fun isStandard(stored: String): Boolean = stored in OPTIONS

    /** مقدار ذخیره‌شده پس از تبدیل قهقرایی، در صورت قدیمی بودن. */
    fun legacyOrNull(stored: String): String? {
        val migrated = migrateLegacy(stored)
        // Non-null only when migration leaves a non-blank value that is not an official option.
        return migrated.takeIf { it.isNotBlank() && it !in OPTIONS }
    }

    /**
     * آیتم‌های فرم شامل گزینه خالی (ناشناخته)، گزینه‌های رسمی و مقدار قدیمی.
     */
    fun formItems(stored: String): List<String> =
        listOf(UNKNOWN_LABEL) + OPTIONS + listOfNotNull(legacyOrNull(stored)?.plus(LEGACY_SUFFIX))

    fun selectedIndex(stored: String): Int {
        val migrated = migrateLegacy(stored)
        if (migrated.isBlank()) return 0
        val standard = OPTIONS.indexOf(migrated)
        // The index layout is 0 for unknown, 1 to OPTIONS.size for options, and OPTIONS.size + 1
        // for a legacy value. Example: "شیپور" migrates to "دیوار / شیپور", giving index 2.
        return if (standard >= 0) standard + 1 else OPTIONS.size + 1
    }

    /**
     * This mirrors selectedIndex. The last slot yields "" when there is no legacy value.
     */
    fun storedValueFor(index: Int, stored: String): String = when {
        index <= 0 -> ""
        index <= OPTIONS.size -> OPTIONS[index - 1]
        else -> legacyOrNull(stored).orEmpty()
    }

    /**
     * Embedded single quotes are doubled so the value stays one SQL string literal.
     */
    private fun quoteSql(value: String): String =
        "'" + value.replace("'", "''") + "'"

    /**
     * SQL به‌روزرسانی مقادیر قدیمی ستون referralSource به گزینه‌های رسمی.
     */
    fun migrationSql(): String {
        // Identity pairs are dropped, so the WHERE clause matches only rows whose value actually
        // changes.
        val pairs = LEGACY_MAP.filter { (old, new) -> old != new }
        val cases = pairs.entries.joinToString(" ") { (old, new) ->
            "WHEN ${quoteSql(old)} THEN ${quoteSql(new)}"
        }
        val inList = pairs.keys.joinToString(", ") { quoteSql(it) }
        return "UPDATE `customers` SET `referralSource` = CASE `referralSource` $cases " +
            "ELSE `referralSource` END WHERE `referralSource` IN ($inList)"
    }
}

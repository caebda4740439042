package ir.dordabex.customermanager

/**
 * منطق خالص ارتقای کاتالوگ. این‌جا فقط «چه چیزی باید تغییر کند» محاسبه می‌شود.
 *
 * قرارداد ستون‌ها:
 *   • `isDefault = true`  ⇒ ردیف از seed catalog می‌آید (نام/sortOrder/categoryId به‌روز می‌شود)
 *   • `isDefault = false` ⇒ ردیف کاربر‌ساخته
 * هیچ عملیات حذفی تولید نمی‌شود.
 */
object CatalogUpgradeRules {

    const val LEGACY_VERSION = 1
    const val META_KEY = "catalog_v"
    const val LEGACY_SUFFIX = " (دستی قدیمی)"

    data class CategoryRow(val id: String, val name: String, val sortOrder: Int, val isDefault: Boolean)
    data class ServiceRow(
        val id: String,
        val categoryId: String,
        val name: String,
        val sortOrder: Int,
        val isDefault: Boolean
    )

    data class DefaultCategory(val id: String, val name: String, val sortOrder: Int)
    data class DefaultService(
        val id: String,
        val categoryId: String,
        val name: String,
        val sortOrder: Int,
        val periodic: Boolean
    )

    sealed class Op {
        data class InsertCategory(val c: DefaultCategory) : Op()
        data class UpdateCategory(val id: String, val sortOrder: Int) : Op()
        data class InsertService(val s: DefaultService) : Op()
        data class UpdateService(val id: String, val categoryId: String, val name: String, val sortOrder: Int) : Op()

        /** ردیف کاربر‌ساخته‌ای که با یک پیش‌فرض تکراری است: با نام بازنشسته حفظ می‌شود. */
        data class RetireCustom(val id: String, val newName: String) : Op()
    }

    /**
     * A missing stored version counts as LEGACY_VERSION (1).
     */
    fun needsUpgrade(stored: Int?, current: Int): Boolean = (stored ?: LEGACY_VERSION) < current

    /** نرمال‌سازی برای مقایسه تکراری: فاصله‌های دوبل + هم‌ریختی ي/ك عربی→فارسی. */
    fun norm(name: String): String =
        name.trim().replace(Regex("\\s+"), " ").replace('ي', 'ی').replace('ك', 'ک')

    /** کاتالوگ پیش‌فرض نسخهٔ جاری، ساخته‌شده از ServiceCatalog. */
    fun defaults(): Pair<List<DefaultCategory>, List<DefaultService>> {
        val cats = ServiceCatalog.branches.mapIndexed { index, branch ->
            DefaultCategory(branch.id, branch.name, index + 1)
        }
        val services = ServiceCatalog.branches.flatMap { branch ->
            branch.services.mapIndexed { index, seed ->
                DefaultService(seed.id, branch.id, seed.name, index + 1, seed.periodic)
            }
        }
        return cats to services
    }

    /**
     * دیفِ کاتالوگ: چه درج/به‌روزرسانی/بازنشانی‌ای لازم است. فقط ردیف‌های پیش‌فرض (isDefault=true)
     * به‌روز می‌شوند؛ ردیف‌های دیگر فقط در صورت تداخل نام با یک پیش‌فرض بازنشسته می‌شوند.
     */
    fun plan(
        categories: List<CategoryRow>,
        services: List<ServiceRow>,
        defaultCats: List<DefaultCategory>,
        defaultSvcs: List<DefaultService>
    ): List<Op> {
        // Ops come out as category ops, then retirements, then service inserts and updates, so
        // each RetireCustom precedes the InsertService that takes its name.
        val ops = mutableListOf<Op>()

        // ---- گروه‌ها ----
        val catById = categories.associateBy { it.id }
        for (dc in defaultCats) {
            val row = catById[dc.id]
            if (row == null) {
                ops.add(Op.InsertCategory(dc))
            } else if (row.isDefault && row.sortOrder != dc.sortOrder) {
                ops.add(Op.UpdateCategory(dc.id, dc.sortOrder))
            }
        }

        // ---- خدمات ----
        val defIds = defaultSvcs.map { it.id }.toSet()
        val defKeys = defaultSvcs.map { it.categoryId to norm(it.name) }.toSet()

        // نام‌های اشغال‌شده در هر گروه: نام ردیف‌های موجود و نام‌های پیش‌فرض.
        val taken = HashMap<String, MutableSet<String>>()
        // Existing names and default names both count as taken, so a retired name can never clash
        // with either.
        for (s in services) taken.getOrPut(s.categoryId) { HashSet() }.add(norm(s.name))
        for (d in defaultSvcs) taken.getOrPut(d.categoryId) { HashSet() }.add(norm(d.name))

        for (s in services) {
            // A row whose id matches a default is never retired, even when isDefault is false.
            if (s.id in defIds) continue                     // ردیف پیش‌فرض
            val key = s.categoryId to norm(s.name)
            // A clash needs the same category and the same normalized name, so ي/ك spelling and
            // spacing differences still count.
            if (key !in defKeys) continue                    // بدون تداخل ⇒ دست نخورده
            val set = taken.getOrPut(s.categoryId) { HashSet() }
            ops.add(Op.RetireCustom(s.id, uniqueLegacyName(s.name, set)))
        }

        val svcById = services.associateBy { it.id }
        for (d in defaultSvcs) {
            val row = svcById[d.id]
            if (row == null) {
                ops.add(Op.InsertService(d))
            } else if (row.isDefault) {
                val moved = row.categoryId != d.categoryId
                val renamed = row.name != d.name
                val reordered = row.sortOrder != d.sortOrder
                // The name check uses raw text, not norm, so a spelling change of ي/ك alone still
                // produces an update.
                if (moved || renamed || reordered) ops.add(Op.UpdateService(d.id, d.categoryId, d.name, d.sortOrder))
            }
        }

        return ops
    }

    private fun uniqueLegacyName(name: String, taken: MutableSet<String>): String {
        val base = name.trim()
        var candidate = base + LEGACY_SUFFIX
        var n = 2
        while (norm(candidate) in taken) {
            // Dropping the suffix's closing parenthesis puts the counter inside it, so the second
            // try reads base + " (دستی قدیمی ۲)", with the digit in Persian form.
            candidate = base + LEGACY_SUFFIX.dropLast(1) + " " + PersianDateUtils.toPersianDigits(n.toString()) + ")"
            n++
        }
        // The chosen name is reserved, so a second clashing row in the same category moves on to
        // the next number.
        taken.add(norm(candidate))
        return candidate
    }

    // ---------------- نام «سرویس‌های فعال» ----------------

    /** نگاشت نام قدیم→جدید برای خدماتی که UpdateService نامشان را عوض می‌کند. */
    fun renamedServices(services: List<ServiceRow>, ops: List<Op>): Map<String, String> {
        val oldNameById = services.associate { it.id to it.name }
        return ops.filterIsInstance<Op.UpdateService>()
            .mapNotNull { op ->
                val oldName = oldNameById[op.id] ?: return@mapNotNull null
                if (oldName == op.name) null else oldName to op.name
            }
            .toMap()
    }

    /**
     * نام‌های قدیمی لیست فعال را طبق [renames] به نام جدید تبدیل می‌کند و تکراری‌ها را حذف می‌کند.
     */
    fun applyRenames(enabled: List<String>, renames: Map<String, String>): List<String> {
        if (renames.isEmpty()) return enabled
        // distinct keeps the first occurrence, so a renamed entry merges with an existing entry of
        // the new name.
        return enabled.map { renames[it] ?: it }.distinct()
    }
}

package ir.dordabex.customermanager

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Anonymized business snapshot for AI features.
 *
 * Customers are referenced by a short reference ("مشتری #N") instead of
 * their real name. The reference is resolved back to the real name locally
 * when the AI's answer is shown.
 *
 * Money figures are included only when includeFinance is true. With
 * includeFinance false, revenue, purchase and average purchase amounts are
 * left out entirely, and an explicit notice tells the AI that they are
 * unavailable.
 */
object AiDataContext {

    data class Snapshot(
        /** Text block to be inserted into the AI prompt. */
        val contextText: String,
        /** Customer reference index (1..N) → real customerId, resolved locally
         *  when the AI response is displayed. */
        val customerRefs: Map<Int, Long>
    )

    /** Cap on how many individual customers are listed, to keep the prompt
     *  within a reasonable size. If there are more, a remainder line is added. */
    private const val MAX_CUSTOMERS_LISTED = 40

    /** Cap on how many model lines are listed; the rest is summarized in one
     *  remainder line. */
    private const val MAX_MODELS_LISTED = 150

    /** Note telling the AI in natural language that money figures are not
     *  available to this user. */
    const val LIMITED_NOTICE =
        "توجه: دسترسی این کاربر به آمار مالی محدود است و هیچ مبلغی (درآمد، خرید، میانگین فاکتور) " +
            "در این داده‌ها نیست. اگر درباره درآمد، مبلغ یا خرید مشتری پرسیدی، بگو این بخش با " +
            "دسترسی فعلی حسابش در دسترس نیست و هرگز عددی حدس نزن."

    /**
     * All database reads and string building run on the IO dispatcher. includeFinance controls
     * every money figure in the text: revenue, purchase totals and averages.
     */
    suspend fun build(context: Context, includeFinance: Boolean = true): Snapshot = withContext(Dispatchers.IO) {
        val dao = AppDatabase.getInstance(context).insightsDao()
        val now = System.currentTimeMillis()
        val pays = AiQueryDataLoader.intakeTotals(dao)
        val vehicles = dao.vehicles()
        val records = dao.perfRecords()
        val customers = dao.customers()
        val intake = dao.records()
        val stats = CustomerInsightsEngine.stats(customers, vehicles, intake, pays, now)

        // Per-visit totals (one vehicle on one day), using the intake total of a
        // record where present and its paid amount otherwise.
        val vehicleById = vehicles.associate { it.id to it.customerId }
        val perfVisits = PerformanceEngine.buildVisits(records, vehicleById, pays)
        val customerInfos = dao.perfCustomers()
            .map { PerformanceEngine.CustomerInfo(it.id, it.referralSource) }
        // Records with serviceDate of zero or less have no usable day and are left out of the
        // visit, repaired and brand/model counts.
        val freshVisits = records.filter { it.serviceDate > 0 }
        // Several records of one vehicle on one local day form one visit. For example, two records
        // paying 300 and 200 count as one visit of 500. The intake total in pays replaces
        // amountPaid where a record has one.
        val intakeVisits = freshVisits
            .groupBy { it.vehicleId to PerformanceEngine.localDay(it.serviceDate) }
            .map { (key, rows) ->
                AiFleetStats.VehicleVisit(
                    key.first,
                    rows.sumOf { pays[it.id] ?: it.amountPaid }
                )
            }

        // Reference #N → real customerId; only the references go into the text.
        val refs = LinkedHashMap<Int, Long>()
        val b = StringBuilder()
        b.appendLine(
            "راهنما: بخش‌های «نمای کلی»، «آمار خودروها بر اساس برند»، «آمار خودروها بر اساس مدل»، " +
                "«منبع آشنایی» و «پرتکرارترین خدمات» روی ۱۰۰٪ داده محاسبه شده‌اند — " +
                "برای هر سؤال آماری یا تجمیعی (مثل تعداد خودروی یک برند، پرتکرارترین مدل، پرتکرارترین خدمت، مجموع درآمد) از همین بخش‌ها استفاده کن. " +
                "اگر برندی در فهرست نبود یعنی هیچ خودرویی از آن ثبت نشده، نه اینکه داده نداری. " +
                "«تعمیرشده» یعنی خودرویی که دست‌کم یک سابقه خدمت دارد؛ «مراجعه» یعنی یک خودرو در یک روز. " +
                "بخش فهرست مشتریان («پرارزش» یا «پرمراجعه») فقط یک نمونه از مشتریان است، نه کل؛ " +
                "برای سؤال درباره یک مشتری خاص یا فهرست مشتریان به آن مراجعه کن، نه برای آمار کلی."
        )
        // The notice comes before any data, so the model reads the restriction before the figures.
        if (!includeFinance) {
            b.appendLine(LIMITED_NOTICE)
        }
        b.appendLine()
        b.appendLine("## نمای کلی تعمیرگاه")
        b.appendLine("تعداد کل مشتریان: ${stats.size}")
        // "Active" means a last visit at most 365 days ago.
        b.appendLine("مشتریان فعال (یک سال اخیر): ${stats.count { it.daysSinceLast <= 365 }}")
        b.appendLine("مجموع خودروهای ثبت‌شده: ${vehicles.size}")
        b.appendLine("خودروهای متمایزِ تعمیرشده (دست‌کم یک سابقه خدمت): ${AiFleetStats.distinctRepaired(intakeVisits)}")
        b.appendLine("مجموع مراجعه‌های انجام‌شده: ${intakeVisits.size}")
        val totalRevenue = stats.sumOf { it.totalSpent }
        // No line is written at all when finance is withheld or total is zero or less.
        revenueLine(totalRevenue, includeFinance)?.let { b.appendLine(it) }
        for (row in dao.intakeStatusCounts()) {
            // valueOf throws for a status name with no matching enum constant. The raw stored
            // string is shown instead, so an unknown status cannot stop the snapshot.
            val label = runCatching { IntakeStatus.valueOf(row.status).label }.getOrDefault(row.status)
            b.appendLine("خودرو با وضعیت «$label»: ${row.cnt}")
        }
        b.appendLine("نوبت‌های پیش رو: ${dao.upcomingAppointments(now)}")
        b.appendLine()

        // Fleet summaries by brand and by model, each with registered/repaired/
        // visit counts and (with finance) revenue.
        val brandLines = AiFleetStats.brandLines(
            vehicles.map { AiFleetStats.VehicleRef(it.id, it.model) },
            intakeVisits
        )
        val modelLines = AiFleetStats.modelLines(
            vehicles.map { AiFleetStats.VehicleRef(it.id, it.model) },
            intakeVisits
        )
        if (brandLines.isNotEmpty()) {
            b.appendLine("## آمار خودروها بر اساس برند (۱۰۰٪ داده — همه ${vehicles.size} خودروی ثبت‌شده)")
            for (brand in brandLines) {
                b.appendLine(brandText(brand, includeFinance))
            }
            b.appendLine()
        }
        if (modelLines.isNotEmpty()) {
            b.appendLine("## آمار خودروها بر اساس مدل (۱۰۰٪ داده — همه مدل‌ها)")
            // With 170 models, 150 lines are listed and the remainder line reports 20.
            for (m in modelLines.take(MAX_MODELS_LISTED)) {
                b.appendLine(modelText(m, includeFinance))
            }
            if (modelLines.size > MAX_MODELS_LISTED) {
                b.appendLine("… و ${modelLines.size - MAX_MODELS_LISTED} مدل کم‌مراجعه دیگر (در آمار برند بالا محاسبه شده‌اند)")
            }
            b.appendLine()
        }

        b.appendLine(customerSectionTitle(minOf(MAX_CUSTOMERS_LISTED, stats.size), stats.size, includeFinance))
        // Without finance, customers are ranked by visits instead of spending.
        val ordered = if (includeFinance) {
            // sortedByDescending is stable, so customers with equal totals keep their order from
            // stats.
            stats.sortedByDescending { it.totalSpent }
        } else {
            stats.sortedByDescending { it.visits }
        }.take(MAX_CUSTOMERS_LISTED)
        ordered.forEachIndexed { i, s ->
            val ref = i + 1
            // References are numbered from 1 in the order listed, and that order depends on
            // includeFinance. The same customer can therefore carry a different number in another
            // snapshot, so a response must be resolved with the refs of the snapshot it was built
            // from.
            refs[ref] = s.customerId
            val models = s.models.joinToString("، ").ifBlank { "نامشخص" }
            val interval = s.usualIntervalDays?.let { "فاصله معمول $it روز" } ?: "الگو نامشخص"
            b.appendLine(
                customerText(
                    ref = ref,
                    visits = s.visits,
                    vehicleCount = s.vehicleCount,
                    models = models,
                    totalSpent = s.totalSpent,
                    daysSinceLast = s.daysSinceLast,
                    usual = interval,
                    includeFinance = includeFinance
                )
            )
        }
        // With 55 customers, 40 are listed and "… و 15" is added.
        if (stats.size > MAX_CUSTOMERS_LISTED) {
            b.appendLine("… و ${stats.size - MAX_CUSTOMERS_LISTED} مشتری دیگر")
        }
        b.appendLine()

        // Performance sections (referral sources, most frequent services).
        val sources = PerformanceEngine.sources(
            customerInfos,
            perfVisits
        )
        if (sources.isNotEmpty()) {
            b.appendLine("## منبع آشنایی مشتریان")
            for (s in sources) {
                b.appendLine(
                    sourceText(
                        s.source, s.customers, s.returnRate ?: 0, s.averagePerCustomer, includeFinance
                    )
                )
            }
            b.appendLine()
        }
        val season = PerformanceEngine.seasonality(perfVisits)
        if (season.services.isNotEmpty()) {
            b.appendLine("## پرتکرارترین خدمات (۱۰۰٪ داده)")
            season.services.forEachIndexed { i, s ->
                val total = season.counts[i].sum()
                b.appendLine("$s: $total بار")
            }
            b.appendLine()
        }

        // Diagnostic device codes per vehicle, limited to the first 60 rows.
        val diagRows = dao.diagRows()
        if (diagRows.isNotEmpty()) {
            b.appendLine("## بانک دیاگ (کد خودروها در دستگاه دیاگ)")
            for (d in diagRows.take(60)) {
                val device = d.diagDevice.ifBlank { "—" }
                // The diag name is shown only when it adds something beyond the code.
                val nameNote = if (d.diagName.isNotBlank() && d.diagName != d.diagCode) {
                    "، نام در دیاگ «${d.diagName}»"
                } else ""
                b.appendLine("${d.commonName}: کد «${d.diagCode}»$nameNote، دستگاه $device")
            }
            if (diagRows.size > 60) b.appendLine("… و ${diagRows.size - 60} خودروی دیگر")
            b.appendLine()
        }

        // trim drops the blank line that every section leaves at the end.
        Snapshot(b.toString().trim(), refs)
    }

    // Formats one brand's counts + model breakdown as a single compact line for
    // the prompt.
    fun brandText(b: AiFleetStats.BrandLine, includeFinance: Boolean): String =
        "${b.brand}: ${b.registered} خودرو ثبت‌شده، ${b.repairedVehicles} خودرو تعمیرشده، " +
            "${b.visits} مراجعه" +
            (if (includeFinance && b.revenue > 0) "، درآمد ${b.revenue} تومان" else "") +
            " — مدل‌ها: ${b.models.joinToString("، ")}"

    // One model's registered-vs-repaired counts + revenue as a compact line.
    fun modelText(m: AiFleetStats.ModelLine, includeFinance: Boolean): String =
        "${m.model}: ${m.registered} ثبت‌شده، ${m.repairedVehicles} تعمیرشده، ${m.visits} مراجعه" +
            (if (includeFinance && m.revenue > 0) "، درآمد ${m.revenue} تومان" else "")

    // The revenue line is omitted entirely when finance is withheld or there
    // is no revenue.
    fun revenueLine(total: Long, includeFinance: Boolean): String? =
        if (includeFinance && total > 0) "مجموع درآمد ثبت‌شده: $total تومان" else null

    // The customers-section header announces the income-based ranking only when
    // finance is included.
    fun customerSectionTitle(listed: Int, total: Int, includeFinance: Boolean): String =
        if (includeFinance) "## مشتریان پرارزش (نمونه: $listed نفر پرخرج از $total مشتری — " +
            "بدون نام، فقط شماره مرجع)"
        else "## مشتریان پرمراجعه (نمونه: $listed نفر از $total مشتری — " +
            "بدون نام، فقط شماره مرجع)"

    // Money fields are appended only when finance is included.
    fun customerText(
        ref: Int,
        visits: Int,
        vehicleCount: Int,
        models: String,
        totalSpent: Long,
        daysSinceLast: Long,
        usual: String,
        includeFinance: Boolean
    ): String {
        // Without finance the purchase total is dropped together with its separator, so the line
        // still reads evenly.
        val money = if (includeFinance) "مجموع خرید $totalSpent تومان، " else ""
        return "مشتری #$ref: $visits مراجعه، $vehicleCount خودرو ($models)، " +
            "${money}آخرین مراجعه $daysSinceLast روز پیش، $usual"
    }

    /**
     * Formats one referral source. The average purchase is appended only when finance is included.
     */
    fun sourceText(
        source: String,
        customers: Int,
        returnRate: Int,
        avgPurchase: Long,
        includeFinance: Boolean
    ): String {
        val money = if (includeFinance) "، میانگین خرید $avgPurchase تومان" else ""
        return "$source: $customers مشتری، بازگشت $returnRate٪$money"
    }

    /**
     * Replaces "مشتری #N" references in an AI response with the real customer
     * name (locally). Only references that actually appear in the text, with
     * Latin or Persian digits, are looked up.
     */
    suspend fun restoreNames(
        context: Context,
        text: String,
        refs: Map<Int, Long>
    ): String {
        // With no references there is nothing to resolve, and the database is never opened.
        if (refs.isEmpty()) return text
        val customerDao = AppDatabase.getInstance(context).customerDao()
        val names = mutableMapOf<Int, String>()
        // The mention check is a plain substring test, so "#1" also counts as mentioned when only
        // "#12" or "#10" appear in the text. That only adds a lookup; the names map is still keyed
        // by the exact reference number.
        for ((ref, id) in refs) {
            val token = "#$ref"
            val persian = PersianDateUtils.toPersianDigits(ref.toString())
            val mentioned = text.contains(token) ||
                text.contains("#" + persian)
            if (!mentioned) continue
            val customer = withContext(Dispatchers.IO) { customerDao.getById(id) }
            // A customer deleted since the snapshot was built gets no entry in names, so that
            // reference keeps its "#N" form.
            if (customer != null) {
                // A customer with a blank name gets the generic word "مشتری", so a reference is
                // never replaced by empty text.
                names[ref] = customer.name.trim().ifEmpty { "مشتری" }
            }
        }
        return applyNames(text, names)
    }

    // Delegates the actual replacement to [AiRefRestore].
    fun applyNames(text: String, names: Map<Int, String>): String =
        AiRefRestore.apply(text, names)
}

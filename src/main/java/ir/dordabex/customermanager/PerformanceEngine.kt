/*
 * Turns raw service records into visits, one per customer per device-local day, and derives
 * analytics from them: period series, monthly return cohorts, Jalali-month service seasonality,
 * per-model and per-source statistics, weekday counts and a list of readable insights. Most
 * analyses start from the Visit list built by buildVisits, while modelStats regroups raw records
 * per vehicle and day. Keys from periodKey and windows from periodKeysBackwards share one format,
 * so series and cohorts can look up grouped visits by key. Calendar work uses the device default
 * time zone, and insights calls series, seasonality, sources, weekdays and cohorts with the same
 * visits and now.
 */
package ir.dordabex.customermanager

import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * موتور تحلیل عملکرد: دیدها، سری‌های زمانی، کوهورت‌ها، الگوی فصلی،
 * مدل خودروها، منابع آشنایی، روزهای هفته و نکته‌ها.
 *
 * هر مشتری × روز (به وقت دستگاه) = یک «دید».
 */
object PerformanceEngine {

    // ------------------------------------------------------------
    //  مدل‌های ورودی / خروجی
    // ------------------------------------------------------------

    /** پنجرهٔ بازگشت مشتری (روز). */
    const val RETURN_WINDOW_DAYS = 180

    /**
     * Granularity used by periodKey, periodLabel and periodKeysBackwards; each value must be
     * handled in all three so that keys, labels and windows line up.
     */
    enum class Period { WEEK, MONTH, YEAR }

    /**
     * One visit per customer per device-local day; time is the earliest service timestamp that
     * day, amount the summed record amounts, and services the distinct names from all records that
     * day.
     */
    data class Visit(
        val customerId: Long,
        val time: Long,
        val amount: Long,
        val services: List<String>,
    )

    /**
     * key is the periodKey value and start the period's first instant in milliseconds; the new and
     * returning counts are distinct customers, not visits.
     */
    data class PeriodStat(
        val key: Long,
        val label: String,
        val start: Long,
        val revenue: Long,
        /** تعداد دیدهای دوره. */
        val visits: Int,
        val newCustomers: Int,
        val returningCustomers: Int,
        /** دیدهایی که مبلغ داشتند — مخرج میانگین. */
        val pricedVisits: Int = visits,
    ) {
        /**
         * Divides by visits that had an amount, so free visits don't pull the average down; e.g.
         * revenue 300 over 3 visits, one of them 0, gives pricedVisits 2 and an average of 150.
         * Integer division truncates.
         */
        val averageTicket: Long get() = if (pricedVisits > 0) revenue / pricedVisits else 0
    }

    /** آمار یک مدل خودرو. */
    data class ModelStat(
        val model: String,
        val vehicleCount: Int,
        val visits: Int,
        val revenue: Long,
    )

    /** تأثیر هر منبع آشنایی روی مشتری/درآمد. */
    data class SourceStat(
        val source: String,
        val customers: Int,
        val activeCustomers: Int,
        val revenue: Long,
        val returningCustomers: Int,
    ) {
        /**
         * Revenue is summed only over active customers, so the average uses the same denominator;
         * the result is 0 when no customer has a visit.
         */
        val averagePerCustomer: Long
            get() = if (activeCustomers > 0) revenue / activeCustomers else 0

        /**
         * Percent of active customers with two or more visits, rounded; 3 of 8 gives 37.5, which
         * rounds to 38. Null rather than 0 when no one is active, which keeps "no data" apart from
         * "no returns".
         */
        val returnRate: Int?
            get() = if (activeCustomers > 0) {
                (returningCustomers * 100.0 / activeCustomers).roundToInt()
            } else {
                null
            }
    }

    /** کوهورت ماه ورود: از هر ۱۰۰ مشتری جدید چند تا دوباره آمدند. */
    data class Cohort(
        val key: Long,
        val label: String,
        val newCustomers: Int,
        val returned: Int,
        val complete: Boolean,
    ) {
        /**
         * Null when the month brought no new customers; e.g. 4 returned of 7 gives 57.14, which
         * rounds to 57.
         */
        val rate: Int? get() = if (newCustomers > 0) (returned * 100.0 / newCustomers).roundToInt() else null
    }

    /** الگوی فصلی خدمات: ماتریس خدمت × ماه شمسی. */
    data class Seasonality(
        val services: List<String>,
        val counts: List<IntArray>,
        val monthsWithData: Int,
    )

    /** آمار یک خدمت در یک ماه شمسی، با ضریب نسبت به میانگین ماهانهٔ خودِ خدمت. */
    data class ServiceMonthStat(
        val service: String,
        val count: Int,
        val ratio: Double,
    )

    /** یک نکتهٔ خواندنی برای کارت تحلیل. */
    data class Insight(
        val title: String,
        val text: String,
        /** true=نکته مثبت، false=هشدار، null=خنثی */
        val positive: Boolean?,
    )

    // ------------------------------------------------------------
    //  ساخت دیدها
    // ------------------------------------------------------------

    private const val DAY = 24L * 60 * 60 * 1000

    /**
     * سوابق خام را به دیدها تبدیل می‌کند:
     * - گروه‌بندی: (مشتری مالک، روز به وقت دستگاه)
     * - مبلغ هر سابقه: مجموع ایستگاه ورود اگر باشد؛ وگرنه مبلغ ثبت‌شده.
     */
    fun buildVisits(
        records: List<PerfRecordRow>,
        vehicleOwner: Map<Long, Long>,
        intakeTotalsByRecordId: Map<Long, Long>,
    ): List<Visit> {
        // Records with serviceDate ≤ 0 are dropped, and so are records whose vehicle has no entry
        // in vehicleOwner, so such vehicles never produce visits.
        return records
            .filter { it.serviceDate > 0 }
            .mapNotNull { rec ->
                vehicleOwner[rec.vehicleId]?.let { customerId -> customerId to rec }
            }
            .groupBy { (customerId, rec) -> customerId to localDay(rec.serviceDate) }
            .map { (key, group) ->
                val amount = group.sumOf { (_, rec) -> intakeTotalsByRecordId[rec.id] ?: rec.amountPaid }
                // Services are split per record and deduplicated across the day, so a service done
                // twice on one day counts once in seasonality and servicesInMonth.
                val services = group.flatMap { (_, rec) -> splitServices(rec.serviceType) }.distinct()
                // The visit's time is the earliest serviceDate in the group, which decides its
                // period key and its place in cohorts.
                Visit(key.first, group.minOf { it.second.serviceDate }, amount, services)
            }
            .sortedWith(BuildVisitsComparator())
    }

    /**
     * Splits on both the Arabic comma and the ASCII comma, trims the pieces and drops empty ones;
     * "a، b,,c " yields [a, b, c].
     */
    fun splitServices(raw: String): List<String> =
        raw.split('،', ',').map { it.trim() }.filter { it.isNotEmpty() }

    // ------------------------------------------------------------
    //  سری‌های زمانی
    // ------------------------------------------------------------

    /** آمار count دورهٔ اخیر، از قدیم به جدید. */
    fun series(visits: List<Visit>, period: Period, now: Long, count: Int): List<PeriodStat> {
        // First-period keys come from all visits, not just the window, so a customer whose first
        // visit predates the window counts as returning inside it.
        val firstPeriodOf = visits
            .groupBy { it.customerId }
            .mapValues { (_, cs) -> periodKey(cs.minOf { it.time }, period) }
        // Visits are bucketed once, so each period in the window is a single map lookup.
        val byPeriod = visits.groupBy { periodKey(it.time, period) }

        // periodKeysBackwards yields the newest period first, and reversing it gives oldest to
        // newest. Periods without visits still appear, with zero counts.
        return periodKeysBackwards(now, period, count).reversed().map { (key, start) ->
            val group = byPeriod[key].orEmpty()
            // Distinct ids, so a customer with several visits in one period counts once as new or
            // returning.
            val ids = group.map { it.customerId }.distinct()
            // Keys sort in time order for every Period: month keys 140207 < 140208 < 140301, week
            // keys are day numbers and year keys are years. This lets < mark returning customers.
            PeriodStat(
                key = key,
                label = periodLabel(key, period),
                start = start,
                revenue = group.sumOf { it.amount },
                visits = group.size,
                newCustomers = ids.count { firstPeriodOf[it] == key },
                returningCustomers = ids.count { (firstPeriodOf[it] ?: key) < key },
                pricedVisits = group.count { it.amount > 0 },
            )
        }
    }

    /**
     * کوهورت ماهانه بر اساس ماهِ اولین دید: چند مشتری جدید بین ۱۲ ساعت
     * تا ۱۸۰ روز پس از اولین دید دوباره آمدند.
     * کوهورت وقتی «کامل» است که ۲۱۱ روز از شروع ماهش گذشته باشد.
     */
    fun cohorts(visits: List<Visit>, now: Long, months: Int = 12): List<Cohort> {
        // Each customer's visits are sorted with CohortsComparator, and the first element is
        // treated as that customer's entry visit.
        val visitsByCustomer = visits.groupBy { it.customerId }.mapValues { (_, vs) -> vs.sortedWith(CohortsComparator()) }
        // Customers are grouped by the Jalali month of that entry visit; each value is one
        // customer's visit list.
        val firsts = visitsByCustomer.values.groupBy { periodKey(it.first().time, Period.MONTH) }

        // Same window as series: months come newest first and are reversed to oldest first.
        return periodKeysBackwards(now, Period.MONTH, months).reversed().map { (key, start) ->
            val group = firsts[key].orEmpty()
            val returned = group.count { vs ->
                val first = vs.first().time
                // The half-day lower bound excludes the entry visit itself. A visit on the next
                // local day that falls less than 12 hours later is not counted either.
                val half = first + DAY / 2
                // The 180-day upper bound is inclusive: a return exactly 180 days after the entry
                // counts, one at 181 days does not.
                val end = first + 180 * DAY
                vs.any { it.time > half && it.time <= end }
            }
            // A cohort is complete 211 days after its month starts: up to 31 days until the last
            // possible entry plus the 180-day window, so every member's window has closed.
            Cohort(
                key = key,
                label = periodLabel(key, Period.MONTH),
                newCustomers = group.size,
                returned = returned,
                complete = now >= start + 211 * DAY,
            )
        }
    }

    // ------------------------------------------------------------
    //  الگوی فصلی خدمات
    // ------------------------------------------------------------

    /** ماتریس خدمت × ماه؛ شلوغ‌ترین خدمات اول (با سقف تعداد ردیف). */
    fun seasonality(visits: List<Visit>, topN: Int = 6): Seasonality {
        // Services are counted once per visit, ranked with SeasonalityComparator and cut to topN.
        val topServices = SeasonalityGrouping(visits.flatMap { it.services })
            .eachCount()
            .entries
            .sortedWith(SeasonalityComparator())
            .take(topN)
            .map { it.key }

        val counts = topServices.map { service ->
            IntArray(12).apply {
                // Each visit that holds the service adds one to the cell for its Jalali month, at
                // index month − 1.
                visits.filter { service in it.services }
                    .forEach { visit -> this[jalali(visit.time).month - 1]++ }
            }
        }
        // Counts distinct Jalali year-months with any visit across all data, so the same month in
        // two years counts twice; insights needs at least 6.
        val monthsWithData = visits.map { periodKey(it.time, Period.MONTH) }.distinct().size
        return Seasonality(topServices, counts, monthsWithData)
    }

    /** آمار خدمات یک ماه شمسی با ضریب نسبت به میانگین ماهانهٔ هرکدام. */
    fun servicesInMonth(visits: List<Visit>, month: Int, top: Int = 10): List<ServiceMonthStat> {
        // Totals span all visits of all years, while the counts below use only visits in the given
        // Jalali month (1–12).
        val totals = ServicesInMonthGrouping(visits.flatMap { it.services }).eachCount()
        return ServicesInMonthSecondGrouping(visits
            .filter { jalali(it.time).month == month }
            .flatMap { it.services })
            .eachCount()
            .entries
            .sortedWith(ServicesInMonthThenByComparator(ServicesInMonthComparator()))
            .take(top)
            .map { (service, count) ->
                val monthlyAvg = (totals[service] ?: count) / 12.0
                // ratio = count ÷ (total ÷ 12); e.g. 6 in the month out of 24 overall gives an
                // average of 2 and a ratio of 3.0.
                ServiceMonthStat(service, count, if (monthlyAvg > 0.0) count / monthlyAvg else 0.0)
            }
    }

    /** تعداد دید در هر ماه شمسی (۰ تا ۱۱). */
    fun visitsPerMonth(visits: List<Visit>): IntArray =
        IntArray(12).apply { visits.forEach { this[jalali(it.time).month - 1]++ } }

    /** قالب فارسی نسبت‌ها. */
    fun ratioText(r: Double): String = ratio(r)

    // ------------------------------------------------------------
    //  عملکرد مدل‌ها، منابع، روزهای هفته، نکته‌ها
    // ------------------------------------------------------------

    /** تعداد خودرو، دید و درآمد هر مدل خودرو؛ پردرآمدترین‌ها اول. */
    fun modelStats(
        allVehicleModels: List<String>,
        perfRecords: List<PerfRecordRow>,
        vehicleModel: Map<Long, String>,
        intakeTotalsByRecordId: Map<Long, Long>,
        topN: Int = 15,
    ): List<ModelStat> {
        // Each entry of allVehicleModels counts as one vehicle of that model.
        val inventory = ModelStatsGrouping(allVehicleModels).eachCount()
        // Unlike buildVisits, a visit here is one (vehicle, local day), so two cars of one owner
        // on the same day count twice; amounts use the same intake-total-or-paid rule.
        val visits = perfRecords
            .filter { it.serviceDate > 0 }
            .groupBy { it.vehicleId to localDay(it.serviceDate) }
            .map { (key, recs) ->
                key.first to recs.sumOf { intakeTotalsByRecordId[it.id] ?: it.amountPaid }
            }
        // هر (خودرو، روز) یک دید است؛ مدل = مدلِ فعلی خودرو.
        // خودرویی که مدلش در دست نیست کنار گذاشته نمی‌شود: «نامشخص».
        val perModel = visits.groupBy { (vehicleId, _) ->
            modelStatsNorm(vehicleModel[vehicleId] ?: UNKNOWN_SOURCE)
        }
        // Revenue and visit count per normalized model name.
        val revenues = perModel.mapValues { (_, vs) -> vs.sumOf { it.second } }
        val visitCounts = perModel.mapValues { (_, vs) -> vs.size }

        // The union keeps models with vehicles but no visits (revenue 0) and models with visits
        // but no inventory entry; the list is then sorted by revenue, highest first, and cut to
        // topN.
        return (inventory.keys + visitCounts.keys)
            .distinct()
            .map { model ->
                ModelStat(
                    model = model,
                    vehicleCount = inventory[model] ?: 0,
                    visits = visitCounts[model] ?: 0,
                    revenue = revenues[model] ?: 0,
                )
            }
            .sortedByDescending { it.revenue }
            .take(topN)
    }

    /**
     * Shared label for unknown referral sources and unknown vehicle models; insights filters
     * sources on it.
     */
    const val UNKNOWN_SOURCE = "نامشخص"

    fun sources(
        customers: List<CustomerInfo>,
        visits: List<Visit>,
    ): List<SourceStat> {
        // Customers with no entry here have never visited and are left out of active counts and
        // revenue.
        val visitsByCustomer = visits.groupBy { it.customerId }
        // Sources are trimmed, so " x" and "x" merge, and blank sources fall into UNKNOWN_SOURCE;
        // the result is sorted by revenue, highest first.
        return customers
            .groupBy { it.source.trim().ifEmpty { UNKNOWN_SOURCE } }
            .map { (source, group) ->
                val active = group.filter { it.id in visitsByCustomer }
                // Revenue covers all visits of active customers, and "returning" means two or more
                // visits in total, with no time window.
                SourceStat(
                    source = source,
                    customers = group.size,
                    activeCustomers = active.size,
                    revenue = active.sumOf { visitsByCustomer[it.id].orEmpty().sumOf { v -> v.amount } },
                    returningCustomers = active.count { visitsByCustomer[it.id].orEmpty().size >= 2 },
                )
            }
            .sortedByDescending { it.revenue }
    }

    /**
     * Counts visits per weekdayIndex, 0 = Saturday to 6 = Friday, in the device time zone.
     */
    fun weekdays(visits: List<Visit>): IntArray =
        IntArray(7).apply { visits.forEach { this[weekdayIndex(it.time)]++ } }

    /**
     * Indexed by weekdayIndex, so index 0 is Saturday.
     */
    val WEEKDAY_NAMES = listOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنج‌شنبه", "جمعه")

    /**
     * مجموعهٔ نکته‌های خواندنی. هر نکته فقط وقتی تولید می‌شود که
     * دادهٔ کافی وجود داشته باشد.
     */
    fun insights(
        visits: List<Visit>,
        customers: List<CustomerInfo>,
        now: Long,
    ): List<Insight> {
        // Insights are appended in a fixed order; each block adds at most one entry, and only when
        // its data threshold is met.
        val result = mutableListOf<Insight>()

        // بهترین و ضعیف‌ترین ماهِ سالِ گذشته؛ ماه‌های بدون دید کنار گذاشته می‌شوند.
        val monthly = series(visits, Period.MONTH, now, 13).dropLast(1) // سال گذشته، بدون ماهِ جاری
        // Months without visits are left out of the average, best and worst; at least three such
        // months are required.
        val activeMonthly = monthly.filter { it.visits > 0 }
        if (activeMonthly.size >= 3) {
            // Integer average of the active months' revenue. Both percentages use avg as their
            // base: with avg 1000, a best month of 1500 reports 50 and a worst month of 700
            // reports 30.
            val avg = activeMonthly.sumOf { it.revenue } / activeMonthly.size
            val best = activeMonthly.maxBy { it.revenue }
            val worst = activeMonthly.minBy { it.revenue }
            if (avg > 0 && best.revenue > avg) {
                result += Insight(
                    title = "بهترین ماه",
                    text = "${best.label} بهترین ماه بود — درآمد ${pct(best.revenue, avg)}٪ بالاتر از میانگین ماهانه (${money(best.revenue)} تومان).",
                    positive = true,
                )
            }
            if (avg > 0 && worst.revenue < avg && worst.key != best.key) {
                result += Insight(
                    title = "ضعیف‌ترین ماه",
                    text = "${worst.label} ضعیف‌ترین ماه بود — درآمد ${pct(avg, worst.revenue, true)}٪ کمتر از میانگین ماهانه.",
                    positive = false,
                )
            }
        }

        // ماه گذشته در برابر ماه پیش از آن.
        if (monthly.size >= 2) {
            // monthly ends at the last completed month, so these are the previous month and the
            // month before it.
            val current = monthly[monthly.size - 1]
            val previous = monthly[monthly.size - 2]
            // Both months need at least three visits, and previous revenue must be above zero so
            // the percentage is defined.
            if (current.visits >= 3 && previous.visits >= 3 && previous.revenue > 0) {
                // E.g. 1200 against 1000 gives 20; a change that rounds to 0 produces no insight.
                val delta = ((current.revenue - previous.revenue) * 100.0 / previous.revenue).roundToInt()
                if (delta != 0) {
                    result += Insight(
                        title = "ماه گذشته",
                        text = "درآمد ${current.label} نسبت به ${previous.label} ${fa(abs(delta))}٪ ${if (delta > 0) "بیشتر" else "کمتر"} بود.",
                        positive = delta > 0,
                    )
                }
            }
        }

        // جذب مشتری جدید: مجموع سه ماهِ آخر در برابر سه ماهِ پیشِ آن.
        if (monthly.size >= 6) {
            // Sums new customers over the last three completed months and the three before them;
            // e.g. 9 against 6 gives 50% growth.
            val last3 = monthly.takeLast(3).sumOf { it.newCustomers }
            val prev3 = monthly.dropLast(3).takeLast(3).sumOf { it.newCustomers }
            // Requires at least 6 new customers across both spans, a nonzero base and a change of
            // 10% or more.
            if (last3 + prev3 >= 6 && prev3 > 0) {
                val delta = ((last3 - prev3) * 100.0 / prev3).roundToInt()
                if (abs(delta) >= 10) {
                    result += Insight(
                        title = "جذب مشتری جدید",
                        text = "در سه ماه اخیر ${fa(last3)} مشتری جدید آمد، " +
                            "در برابر ${fa(prev3)} در سه ماه پیش از آن — ${fa(abs(delta))}٪ ${if (delta > 0) "رشد" else "افت"}.",
                        positive = delta > 0,
                    )
                }
            }
        }

        // الگوی فصلی خدمت.
        val season = seasonality(visits)
        // Requires 6 distinct year-months of data overall.
        if (season.monthsWithData >= 6) {
            season.services.forEachIndexed { i, service ->
                val counts = season.counts[i]
                val total = counts.sum()
                // Counted as at least 1, though a service is seasonal only with 2 or more active
                // months.
                val activeMonths = counts.count { it > 0 }.coerceAtLeast(1)
                // میانگین ماهانه: مجموع بر ۱۲، نه بر تعداد ماه‌های فعال.
                val mean = total.toDouble() / 12
                // maxBy returns the first index with the highest count, so ties go to the earlier
                // Jalali month.
                val peak = counts.indices.maxBy { counts[it] }
                // E.g. a total of 12 gives a mean of 1.0; a peak of 5 is at least 2.0, so with two
                // active months the service is seasonal, at ratio 5.
                val seasonal = total >= 8 &&
                    counts[peak] >= mean * 2.0 &&
                    activeMonths >= 2
                // Only the first qualifying service, in seasonality's ranking order, produces this
                // insight.
                if (seasonal && result.none { it.title == "خدمت فصلی" }) {
                    // The month before the peak, with wrap-around: peak index 0 gives 11.
                    val lastYearSpoke = PersianDateUtils.monthNames[(peak + 11) % 12]
                    result += Insight(
                        title = "خدمت فصلی",
                        text = "«$service» در ${PersianDateUtils.monthNames[peak]} ${ratio(counts[peak] / mean)} برابر میانگین ماهانه است. " +
                            "یک پیامک یادآوری در $lastYearSpoke برای مشتریان قبلی‌اش ارزش امتحان دارد.",
                        positive = null,
                    )
                }
            }
        }

        // منبع آشنایی: وقتی شکاف بازگشت معنی‌دار باشد.
        val srcs = sources(customers, visits).filter { it.source != UNKNOWN_SOURCE && it.activeCustomers >= 5 }
        // Unknown sources and those with fewer than five active customers are excluded, so
        // returnRate is never null here; at least two sources are needed to compare.
        if (srcs.size >= 2) {
            val bestSrc = srcs.maxBy { it.returnRate ?: 0 }
            val worstSrc = srcs.minBy { it.returnRate ?: 0 }
            // Requires a gap of at least 15 percentage points, e.g. 45 against 30.
            if ((bestSrc.returnRate ?: 0) - (worstSrc.returnRate ?: 0) >= 15) {
                result += Insight(
                    title = "منبع آشنایی",
                    text = "مشتریانی که از «${bestSrc.source}» آمده‌اند ${fa(bestSrc.returnRate ?: 0)}٪ برمی‌گردند؛ " +
                        "از «${worstSrc.source}» ${fa(worstSrc.returnRate ?: 0)}٪.",
                    positive = null,
                )
            }
        }

        // روزهای هفته (شنبه تا پنج‌شنبه؛ جمعه در مقایسه نیست).
        val weekdays = weekdays(visits)
        // weekTotal includes Friday, so the busy day's share is taken of all visits; at least 20
        // visits are required.
        val weekTotal = weekdays.sum()
        if (weekTotal >= 20) {
            // Only indices 0..5 (Saturday to Thursday) compete, and ties go to the earliest day.
            val busy = (0..5).maxBy { weekdays[it] }
            val slow = (0..5).minBy { weekdays[it] }
            // Equal counts across all six days produce no insight.
            if (weekdays[busy] > weekdays[slow]) {
                val share = fa((weekdays[busy] * 100.0 / weekTotal).roundToInt())
                result += Insight(
                    title = "روزهای هفته",
                    text = "${WEEKDAY_NAMES[busy]}‌ها شلوغ‌ترین روز هفته‌اند ($share٪ مراجعه‌ها)؛ " +
                        "${WEEKDAY_NAMES[slow]}‌ها کم‌کارترین.",
                    positive = null,
                )
            }
        }

        // بازگشت مشتری: کوهورت ۶ ماهه.
        val completeCohorts = cohorts(visits, now, 24).filter { it.complete }
        // Covers 24 months of cohorts and keeps only complete ones, so each counted customer had
        // the full 180-day window.
        val cohortNew = completeCohorts.sumOf { it.newCustomers }
        if (cohortNew >= 10) {
            // Pooled rate, total returned over total new; e.g. 12 of 40 gives 30. Requires at
            // least 10 new customers.
            val overall = (completeCohorts.sumOf { it.returned } * 100.0 / cohortNew).roundToInt()
            result += Insight(
                title = "بازگشت مشتری",
                text = "از ${fa(cohortNew)} مشتری جدید، ${fa(overall)}٪ ظرف شش ماه دوباره آمده‌اند.",
                positive = null,
            )
        }

        return result
    }

    /** شمارهٔ روز یک لحظه به وقت دستگاه. */
    fun localDay(time: Long): Long = (time + TimeZone.getDefault().getOffset(time)) / DAY

    /**
     * Converts an instant to a Jalali date by reading its Gregorian fields in the default time
     * zone; Calendar.MONTH is zero-based, hence + 1.
     */
    private fun jalali(time: Long): PersianDateUtils.JalaliDate {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = time }
        return PersianDateUtils.gregorianToJalali(
            cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH),
        )
    }

    /** ۰ = شنبه ... ۶ = جمعه. */
    fun weekdayIndex(time: Long): Int {
        // Calendar numbers the days Sunday = 1 through Saturday = 7.
        val dow = java.util.Calendar.getInstance()
            .apply { timeInMillis = time }[java.util.Calendar.DAY_OF_WEEK] // یکشنبه=1
        // Shifts to a Saturday-first week: Saturday 7 % 7 = 0, Sunday stays 1, Friday stays 6.
        return dow % 7 // شنبه=0 ... جمعه=6
    }

    // ------------------------------------------------------------
    //  کلید دوره
    // ------------------------------------------------------------

    fun periodKey(time: Long, period: Period): Long = when (period) {
        Period.YEAR -> jalali(time).year.toLong()
        // Packs year and month, e.g. 1402 and 7 become 140207, which sorts in time order.
        Period.MONTH -> jalali(time).let { it.year * 100L + it.month }
        // The key is the local day number of the week's Saturday; e.g. a Tuesday (index 3) on day
        // 19600 gives 19597.
        Period.WEEK -> localDay(time) - weekdayIndex(time) // شنبهٔ آن هفته
    }

    /**
     * Turns a periodKey value back into a display label with Persian digits.
     */
    private fun periodLabel(key: Long, period: Period): String = when (period) {
        Period.YEAR -> fa(key.toInt())
        Period.MONTH -> {
            // 140207 splits into year 1402 and month 7, which selects monthNames[6].
            val y = (key / 100).toInt()
            val m = (key % 100).toInt()
            "${PersianDateUtils.monthNames[m - 1]} ${fa(y)}"
        }
        Period.WEEK -> {
            // key * DAY is the UTC midnight of that day number. Adding 12 hours and subtracting
            // the zone offset gives local noon, so the Jalali conversion lands on that Saturday
            // under the zone's offset.
            val day = key * DAY
            val d = jalali(day + 12 * 60 * 60 * 1000L - TimeZone.getDefault().getOffset(day))
            "${fa(d.day)} ${PersianDateUtils.monthNames[d.month - 1]}"
        }
    }

    /**
     * کلیدهای n دوره به ترتیب «از جدید به قدیم» به‌همراه زمان شروع
     * هر دوره.
     */
    private fun periodKeysBackwards(now: Long, period: Period, count: Int): List<Pair<Long, Long>> {
        // Each pair is (key, start in millis), with keys in the same form as periodKey.
        val out = mutableListOf<Pair<Long, Long>>()
        when (period) {
            Period.YEAR -> {
                // The start of Jalali year y is its first day converted to Gregorian, at local
                // midnight.
                var y = jalali(now).year
                repeat(count) {
                    val start = PersianDateUtils.jalaliToGregorian(y, 1, 1).let { (gy, gm, gd) ->
                        java.util.Calendar.getInstance().apply {
                            // clear() resets every field, time included, before the date is set,
                            // so start is midnight in the default zone; gm − 1 because Calendar
                            // months are zero-based.
                            clear()
                            set(gy, gm - 1, gd)
                        }.timeInMillis
                    }
                    out += y.toLong() to start
                    y -= 1
                }
            }
            Period.MONTH -> {
                // Steps back one Jalali month per iteration.
                var y = jalali(now).year
                var m = jalali(now).month
                repeat(count) {
                    val start = PersianDateUtils.jalaliToGregorian(y, m, 1).let { (gy, gm, gd) ->
                        java.util.Calendar.getInstance().apply {
                            clear()
                            set(gy, gm - 1, gd)
                        }.timeInMillis
                    }
                    out += (y * 100L + m) to start
                    m -= 1
                    // Month 0 wraps to month 12 of the previous year, e.g. month 1 of 1403 steps
                    // to month 12 of 1402.
                    if (m == 0) {
                        m = 12
                        y -= 1
                    }
                }
            }
            Period.WEEK -> {
                // Saturday of the current week as a local day number, the same value periodKey
                // gives for WEEK.
                var sat = localDay(now) - weekdayIndex(now)
                repeat(count) {
                    // شروع هفته به وقت دستگاه
                    val start = sat * DAY - TimeZone.getDefault().getOffset(sat * DAY)
                    out += sat to start
                    // Moves back seven days per step.
                    sat -= 7
                }
            }
        }
        return out
    }

    // ------------------------------------------------------------
    //  ابزارهای نمایش
    // ------------------------------------------------------------

    fun fa(n: Int): String = PersianDateUtils.toPersianDigits(n.toString())

    fun money(n: Long): String {
        // Formats with US grouping commas, converts the digits to Persian and replaces ',' with
        // the Arabic thousands separator '٬'; e.g. 1234567 becomes 1٬234٬567 in Persian digits.
        val plain = java.text.NumberFormat.getNumberInstance(Locale.US).format(n)
        return PersianDateUtils.toPersianDigits(plain).replace(',', '٬')
    }

    private fun pct(a: Long, b: Long, ofFirst: Boolean = false): String {
        val base = if (ofFirst) a else b
        // A zero or negative base returns "0" instead of dividing by it.
        if (base <= 0) return fa(0)
        // The absolute difference as a percentage of the base, rounded.
        return fa((abs(a - b) * 100.0 / base).roundToInt())
    }

    private fun ratio(r: Double): String {
        // Values of 10 or more are rounded to whole numbers; below 10, one decimal is kept and a
        // trailing ".0" dropped, so 3.0 gives "3", 2.46 gives "2.5" and 12.6 gives "13".
        val text = if (r >= 10) r.roundToInt().toString() else String.format(Locale.US, "%.1f", r).removeSuffix(".0")
        return PersianDateUtils.toPersianDigits(text)
    }

    /**
     * Only id and the raw referral source are used here; sources trims the source and falls back
     * to UNKNOWN_SOURCE when it is blank.
     */
    data class CustomerInfo(val id: Long, val source: String)

    /** یکسان‌سازی نام مدل: بدون فاصلهٔ اضافه؛ خالی = «نامشخص». */
    fun modelStatsNorm(model: String): String = model.trim().ifEmpty { UNKNOWN_SOURCE }
}

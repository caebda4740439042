/*
 * Answers planned query steps over customer, visit, vehicle, operation and invoice records,
 * turning each step into an AiCard with a headline, table rows, notes and an optional chart. A
 * step reaches its handler through run, which first checks finance permission and then dispatches
 * on the tool name. Most handlers read a date range from the step, aggregate visits through
 * numbers or by direct filtering, and add the shared notes from rangeNotes. Groupings over the
 * data are built lazily once per engine instance. The engine also keeps mutable label maps, so
 * customers and technicians get sequential labels the first time a row shows them, and those
 * labels stay the same for every step run on the same instance.
 */
package ir.dordabex.customermanager

import java.util.Calendar
import kotlin.math.roundToLong

/**
 * The data snapshot, the permission flag and the clock value are fixed for the engine's lifetime.
 * Because now is passed in, every relative calculation in one engine (inactive days, unfinished
 * ranges, trend end) uses the same instant.
 */
class AiQueryEngine(
    private val data: AiQueryData,
    private val includeFinance: Boolean,
    private val now: Long
) {

    companion object {
        /**
         * Fixed note text for the brand and model stats cards; the visit and repaired terms it
         * defines match the columns those cards show.
         */
        const val FLEET_DEFINITION =
            "مراجعه یعنی یک خودرو در یک روز؛ تعمیرشده یعنی خودرویی با دست‌کم یک سابقه خدمت."

        /**
         * Fixed note text for technician_stats; technicianStats also repeats the same literal on
         * its empty-range card.
         */
        const val TECH_DEFINITION =
            "بر پایه عملیات تعمیرِ ثبت‌شده در پذیرش و نام «انجام‌دهنده»ی هر عملیات، به تاریخ ثبت عملیات."

        /**
         * Fixed note text for the visits card and the visits trend, which count per-customer days
         * rather than individual service rows.
         */
        const val VISIT_DEFINITION =
            "مراجعه یعنی یک مشتری در یک روز؛ چند خودرو یا چند خدمت در یک روز یک مراجعه است."

        /**
         * One day in milliseconds; used for whole-day arithmetic and for the one-day tolerances in
         * rangeNotes.
         */
        private const val DAY_MS = 86400000L

        // Arabic thousands separator and Persian digits
        private const val GROUP = '\u066c'

        /**
         * Persian digit characters indexed by their ASCII digit value, so FA[c - '0'] maps
         * '0'..'9' to the matching Persian glyph.
         */
        private val FA = charArrayOf(
            '\u06f0', '\u06f1', '\u06f2', '\u06f3', '\u06f4',
            '\u06f5', '\u06f6', '\u06f7', '\u06f8', '\u06f9'
        )

        /**
         * Formats a number with Persian digits and a separator every three digits, counted from
         * the right. For 1234567 the digit string has length 7, so a separator goes before index 1
         * ((7-1)%3 == 0) and before index 4, giving 1٬234٬567.
         */
        fun fa(n: Long): String {
            val negative = n < 0L
            val digits = Math.abs(n).toString()
            val sb = StringBuilder()
            // The i > 0 check stops a leading separator when the length is a multiple of three, so
            // 123456 gives 123٬456.
            digits.forEachIndexed { i, c ->
                if (i > 0 && (digits.length - i) % 3 == 0) sb.append(GROUP)
                sb.append(FA[c - '0'])
            }
            // Negative values get the Unicode minus sign (U+2212) rather than a hyphen; zero and
            // positives get no sign.
            return (if (negative) "\u2212" else "") + sb
        }

        /**
         * Int overload that widens to Long so both paths share the same formatting.
         */
        fun fa(n: Int): String = fa(n.toLong())

        /**
         * Money text is the formatted number followed by the currency word; no rounding or unit
         * conversion is done.
         */
        fun money(n: Long): String = fa(n) + " تومان"
    }

    /**
     * Most history rows shown on a single-customer or single-vehicle card; the card adds a
     * truncation note when the history is longer.
     */
    private val MAX_HISTORY = 10

    /**
     * Most candidate rows shown when a search matches more than one customer or vehicle.
     */
    private val MAX_MATCHES = 5

    /**
     * Most brand or model rows shown when no single brand is requested.
     */
    private val MAX_FLEET_ROWS = 15

    /**
     * Reference number → customer ID. Numbers start at 1 and are handed out by refFor in the order
     * customers first appear in rows, across all steps on this instance.
     */
    private val refToCustomer = mutableMapOf<Int, Long>()

    /**
     * Inverse of refToCustomer, so refFor returns the same number for a customer seen before; the
     * two maps must always be updated together.
     */
    private val customerToRef = mutableMapOf<Long, Int>()

    /** نام تعمیرکار ← برچسب محلی؛ [localNames] نگاشت وارون را برمی‌گرداند. */
    private val techLabels = linkedMapOf<String, String>()

    /**
     * Exposes the reference map so the "#n" labels placed in modelCells and notes can be matched
     * back to customer IDs.
     */
    val refs: Map<Int, Long> get() = refToCustomer

    /**
     * Built fresh on each read by inverting techLabels; labels are unique because each one
     * includes the map size at the time it was created.
     */
    val localNames: Map<String, String>
        get() = techLabels.entries.associate { it.value to it.key }

    /**
     * Returns the existing label, or creates the next numbered one. Example: the first new name
     * gets #1, the second #2, and a repeat of the first name gets #1 again.
     */
    private fun techLabel(name: String): String =
        techLabels.getOrPut(name) { "تعمیرکار #${techLabels.size + 1}" }

    /**
     * Steps run in list order, and this order decides which customers and technicians get the
     * lower reference numbers.
     */
    fun run(steps: List<AiQueryPlan.Step>): List<AiCard> =
        steps.map { run(it) }

    // Cached derivations, computed once per engine instance

    private val firstVisit by lazy {
        // Lifetime first visit time per customer, taken over all visits regardless of any range;
        // numbers uses it to tell new customers from returning ones.
        data.visits.groupBy { it.customerId }.mapValues { (_, v) -> v.minOf { it.time } }
    }

    /**
     * Earliest visit time in the whole data set, or null when there are no visits; it drives the
     * before-first-record notes and the trend's start clamp.
     */
    private val earliest by lazy { data.visits.minOfOrNull { it.time } }

    // Fleet inputs — built once per engine instance
    private val fleetRefs by lazy { data.vehicles.map { AiFleetStats.VehicleRef(it.id, it.model) } }

    /**
     * Converts vehicle days into the fleet stats input form, carrying only the vehicle ID and
     * amount.
     */
    private val fleetVisits by lazy { data.vehicleDays.map { AiFleetStats.VehicleVisit(it.vehicleId, it.amount) } }

    /** نام هر مشتری برای [nameOf]. */
    private val names by lazy { data.customers.associate { it.id to it.name.trim() } }

    /** مراجعه‌های هر مشتری برای [visitCount]/[lastVisitText]. */
    private val visitsByCustomer by lazy { data.visits.groupBy { it.customerId } }

    /** روزهای مراجعه هر خودرو برای [dayCount]/[lastVehicleDayText]. */
    private val daysByVehicle by lazy { data.vehicleDays.groupBy { it.vehicleId } }

    /**
     * Handles one step. An unknown tool, a finance-gated step without permission, and a known tool
     * with no handler each return a card here instead of throwing.
     */
    fun run(step: AiQueryPlan.Step): AiCard {
        // The tool must exist in AiQueryPlan.tools; a name missing there gets an error card even
        // if a handler exists below.
        val tool = AiQueryPlan.tools.firstOrNull { it.name == step.tool }
            ?: return error(step.tool, "ابزار ناشناخته است.")

        // The permission check comes before dispatch, so a denied step never computes anything,
        // and needsFinance can depend on the step's args.
        if (!includeFinance && tool.needsFinance(step.args))
            return AiCard(
                tool = step.tool,
                title = "دسترسی ندارید",
                notes = listOf("آمار مالی با دسترسی فعلی حساب شما در دسترس نیست."),
                denied = true
            )

        // Dispatch on the raw tool string; a name present in AiQueryPlan.tools but absent here
        // falls to the not-implemented error card.
        return when (step.tool) {
            "revenue" -> revenue(step)
            "visits" -> visitsCount(step)
            "avg_invoice" -> avgInvoice(step)
            "compare" -> compare(step)
            "top_customers" -> topCustomers(step)
            "top_services" -> topServices(step)
            "inactive_customers" -> inactiveCustomers(step)
            "find_customer" -> findCustomer(step)
            "find_vehicle" -> findVehicle(step)
            "brand_stats" -> brandStats(step)
            "model_stats" -> modelStats(step)
            "new_vs_returning" -> newVsReturning(step)
            "trend" -> trend(step)
            "technician_stats" -> technicianStats(step)
            "revenue_breakdown" -> revenueBreakdown(step)
            else -> error(step.tool, "ابزار پیاده‌سازی نشده است.")
        }
    }

    // ── Calculations ──────────────────────────────────────────────────────────

    private fun inRange(t: Long, r: AiDateResolver.Range) =
        t >= r.start && t < r.endExclusive

    /**
     * Per-range totals. Revenue sums every visit amount in range, while pricedVisits counts only
     * visits whose amount is positive.
     */
    private data class Numbers(
        val revenue: Long,
        val visits: Int,
        val newCustomers: Int,
        val returningCustomers: Int,
        val pricedVisits: Int
    ) {
        /**
         * Integer division truncates. Revenue 1000 over 3 priced visits gives 333. With no priced
         * visits the result is null, not zero, so callers can show a distinct text.
         */
        val average: Long? get() = if (pricedVisits > 0) revenue / pricedVisits else null
        /**
         * Visits whose amount is zero or below; they add nothing to the average's divisor.
         */
        val unpriced: Int get() = visits - pricedVisits
    }

    /**
     * Filters visits into the half-open range, then classifies each distinct customer in it by
     * their lifetime first visit.
     */
    private fun numbers(r: AiDateResolver.Range): Numbers {
        // Scans all visits for each call; trend calls this once per bucket and once more for the
        // whole span.
        val list = data.visits.filter { inRange(it.time, r) }
        val customers = list.map { it.customerId }.distinct()
        val revenue = list.sumOf { it.amount }
        var newCustomers = 0
        var returningCustomers = 0

        // New means the customer's lifetime first visit falls inside this range. Example: a
        // January range with a first visit on January 10 counts as new.
        customers.forEach { customerId ->
            val first = firstVisit[customerId]
            if (first != null && inRange(first, r)) newCustomers++
        }

        // Returning means the first visit is before the range start. Since each customer here has
        // a visit in range, their first visit is before the range end, so each one lands in
        // exactly one of the two counts.
        customers.forEach {
            val first = firstVisit[it] ?: Long.MAX_VALUE
            if (first < r.start) {
                returningCustomers++
            }
        }

        // Only positive amounts count as priced, matching the divisor used by average.
        val pricedVisits = list.count { it.amount > 0L }

        return Numbers(
            revenue = revenue,
            visits = list.size,
            newCustomers = newCustomers,
            returningCustomers = returningCustomers,
            pricedVisits = pricedVisits
        )
    }

    // Note when at least one visit in range has no recorded amount

    private fun unpricedNotes(n: Numbers): List<String> =
        if (n.unpriced > 0)
            /**
             * Zero or missing amounts still add to the sum (as zero) but are left out of the
             * average; this note tells the reader the two figures differ in coverage.
             */
            listOf(
                "${fa(n.unpriced)} مراجعه مبلغ ثبت‌شده ندارد؛ در جمع صفر حساب شده و در میانگین نیامده است."
            )
        else emptyList()

    // Notes on empty history, unfinished ranges and ranges before the first record

    private fun rangeNotes(r: AiDateResolver.Range): List<String> {
        // Notes are added in a fixed order: unfinished range, then partial or full overlap with
        // the time before the first record.
        val out = mutableListOf<String>()

        // With no history at all, the other checks are meaningless, so only the single
        // empty-history note is returned.
        if (data.visits.isEmpty()) {
            out.add("هنوز هیچ سابقه‌ای ثبت نشده است.")
            return out
        }

        // Long.MAX_VALUE marks an open-ended range and is never called unfinished. The one-day
        // margin keeps a range ending at the end of today from being flagged.
        if (r.endExclusive != Long.MAX_VALUE && r.endExclusive > now + DAY_MS)
            out.add("این بازه هنوز تمام نشده؛ فقط تا امروز حساب شده است.")

        val firstEver = earliest

        // A start of 0 is treated as open and skipped. The range must begin more than a day before
        // the first record and still reach past it. Example: a range starting 10 days before the
        // first record and ending after it gets this note.
        if (firstEver != null && r.start != 0L && r.start < firstEver - DAY_MS && r.endExclusive > firstEver)
            out.add("ثبت سوابق از ${AiDateResolver.formatDay(firstEver)} شروع شده؛ بخشی از این بازه پیش از آن است.")

        // A range ending at or before the first record contains no data at all, so a stronger note
        // replaces the partial one; the two conditions cannot both hold.
        if (firstEver != null && r.endExclusive <= firstEver)
            out.add("همه این بازه پیش از شروع ثبت سوابق (${AiDateResolver.formatDay(firstEver)}) است.")

        return out
    }

    /**
     * Headline is the summed amount for the range, with notes on how many visits were summed and
     * any unpriced ones.
     */
    private fun revenue(step: AiQueryPlan.Step): AiCard {
        val r = range(step, "period") ?: return noRange(step)
        val n = numbers(r)

        return AiCard(
            tool = "revenue",
            title = "درآمد",
            subtitle = r.label,
            headline = money(n.revenue),
            notes = listOf("جمع مبلغ ${fa(n.visits)} مراجعه") + unpricedNotes(n) + rangeNotes(r)
        )
    }

    /**
     * Visit count for the range; the definition note explains that one customer on one day counts
     * once.
     */
    private fun visitsCount(step: AiQueryPlan.Step): AiCard {
        val r = range(step, "period") ?: return noRange(step)
        val n = numbers(r)

        return AiCard(
            tool = "visits",
            title = "تعداد مراجعه",
            subtitle = r.label,
            headline = fa(n.visits),
            notes = listOf(VISIT_DEFINITION) + rangeNotes(r)
        )
    }

    /**
     * The headline shows one of three things: the truncated average, a no-visits text, or a
     * no-amounts text when visits exist but none is priced.
     */
    private fun avgInvoice(step: AiQueryPlan.Step): AiCard {
        val r = range(step, "period") ?: return noRange(step)
        val n = numbers(r)

        // Distinguish "no visits" (nothing to average) from "visits exist but
        // none carries a price".
        val value = n.average?.let { money(it) }
            ?: if (n.visits == 0) "بدون مراجعه" else "مبلغی ثبت نشده"

        // The divisor named in the note is pricedVisits, not the total visits in range.
        val note = mutableListOf(
            "جمع مبلغ تقسیم بر مراجعه‌های دارای مبلغ (${fa(n.pricedVisits)} مراجعه)"
        ) + unpricedNotes(n) + rangeNotes(r)

        return AiCard(tool = "avg_invoice", title = "میانگین فاکتور", subtitle = r.label, headline = value, notes = note)
    }

    /**
     * Compares two ranges on one metric and shows the percent change of the first relative to the
     * second.
     */
    private fun compare(step: AiQueryPlan.Step): AiCard {
        val ra = range(step, "period_a") ?: return noRange(step)
        val rb = range(step, "period_b") ?: return noRange(step)
        // A missing metric is an error card, but an unknown metric string continues and ends up
        // with null values.
        val metric = step.args["metric"] as? String
            ?: return error("compare", "معیار مشخص نیست.")

        val a = numbers(ra)
        val b = numbers(rb)
        // Decides whether compareShow formats the values as money or as plain counts.
        val isMoney = metric == "revenue" || metric == "avg_invoice"
        val va = metricValue(a, metric)
        val vb = metricValue(b, metric)

        // Any metric not matched here, including unknown ones, gets the average-invoice title.
        val title = "مقایسه " + when (metric) {
            "revenue" -> "درآمد"
            "visits" -> "تعداد مراجعه"
            "new_customers" -> "مشتریان جدید"
            "returning_customers" -> "مشتریان برگشتی"
            else -> "میانگین فاکتور"
        }

        // The percentage is computed only when both values exist and the second is non-zero; both
        // zero gets its own text, and every other case is reported as not computable.
        val value = if (va != null && vb != null && vb != 0L) {
            // Rounded to the nearest whole percent. Example: va = 150, vb = 120 gives (30 × 100 /
            // 120) = 25, shown as +25 with the Arabic percent sign. A fall shows the minus sign
            // from fa, and zero shows no sign.
            val pct = ((va - vb) * 100.0 / vb).let { Math.round(it).toInt() }
            (if (pct > 0) "+" else "") + fa(pct) + "\u066a"
        } else if (va != null && vb != null && va == 0L && vb == 0L) {
            "هر دو صفر"
        } else {
            "درصد تغییر قابل محاسبه نیست"
        }

        // Added whenever the second value is exactly zero, including the both-zero case, to
        // explain why no percentage is shown.
        val ifDenominatorZero = vb?.takeIf { it == 0L }?.let {
            "مقدار دوره دوم صفر است، پس درصد تعریف نمی‌شود."
        }

        // Range notes from each period are prefixed with that period's label, so the reader knows
        // which period a note belongs to.
        val note = mutableListOf(
            "درصد تغییرِ دوره اول نسبت به دوره دوم"
        ).apply {
            ifDenominatorZero?.let { add(it) }
            addAll(rangeNotes(ra).map { "دوره اول: $it" })
            addAll(rangeNotes(rb).map { "دوره دوم: $it" })
        }

        // The table shows each range label with its value; the headline carries the percent
        // change.
        return AiCard(
            tool = "compare",
            title = title,
            headline = value,
            columns = listOf("دوره", "مقدار"),
            rows = listOf(
                AiCard.Row(listOf(ra.label, compareShow(isMoney, va, a))),
                AiCard.Row(listOf(rb.label, compareShow(isMoney, vb, b)))
            ),
            notes = note
        )
    }

    /**
     * Maps a metric name to its value. Average can be null when nothing is priced, and any unknown
     * metric gives null.
     */
    private fun metricValue(n: Numbers, m: String): Long? = when (m) {
        "revenue" -> n.revenue
        "visits" -> n.visits.toLong()
        "new_customers" -> n.newCustomers.toLong()
        "returning_customers" -> n.returningCustomers.toLong()
        "avg_invoice" -> n.average
        else -> null
    }

    /**
     * A null value is described by what caused it: visits without amounts versus no visits at all.
     */
    private fun compareShow(isMoney: Boolean, v: Long?, n: Numbers): String =
        when {
            v != null && isMoney -> money(v)
            v != null -> fa(v)
            n.visits > 0 -> "مبلغی ثبت نشده"
            else -> "بدون مراجعه"
        }

    // limit and ordering from args; a visit's amount is split equally between its services

    private fun topServices(step: AiQueryPlan.Step): AiCard {
        // Keys come from the service names as stored in each visit; no normalization is done, so
        // spelling variants are counted apart.
        val r = range(step, "period") ?: return noRange(step)
        // A limit or by argument of the wrong type quietly falls back to the defaults.
        val limit = step.args["limit"] as? Int ?: 5
        val byRevenue = step.args["by"] == "revenue"

        val list = data.visits.filter { inRange(it.time, r) }
        val counts = HashMap<String, Int>()
        val revenue = HashMap<String, Double>()

        // A visit listing the same service name twice adds two to that name's count and two shares
        // of revenue.
        for (visit in list) {
            for (serviceName in visit.services) {
                counts[serviceName] = (counts[serviceName] ?: 0) + 1
                // Always true inside this loop, since the loop only runs over a non-empty list.
                if (visit.services.isNotEmpty()) {
                    // Equal split of the visit amount. Example: 900 over three services credits
                    // 300 to each; a zero-amount visit still adds to counts but adds zero revenue.
                    val share = visit.amount.toDouble() / visit.services.size
                    revenue[serviceName] = (revenue[serviceName] ?: 0.0) + share
                }
            }
        }

        // The ordering comes from comparator classes built over the revenue map or the counts map,
        // chosen by the by argument.
        val ordered = counts.keys.sortedWith(
            if (byRevenue) {
                TopServicesThenByName<String>(TopServicesMoneyDescending<String>(revenue))
            } else {
                TopServicesThenByNameTie<String>(TopServicesCountDescending<String>(counts))
            }
        )

        // Only the first limit names get rows, but notes describe the whole range.
        val ranked = ordered.take(limit)
        // Visits with no service names appear in no row; the note reports how many.
        val unnamed = list.count { it.services.isEmpty() }

        val notes = mutableListOf<String>()

        if (byRevenue)
            notes += "تخمینی: مبلغ هر مراجعه بین خدمات همان مراجعه به‌طور مساوی تقسیم شده است؛ مبلغ جداگانه هر خدمت ثبت نمی‌شود."

        if (unnamed > 0)
            notes += "${fa(unnamed)} مراجعه نوع خدمت ثبت‌شده ندارد و در این فهرست نیامده است."

        // Even when ranked by revenue, the count column means visits that contained the service,
        // not units sold.
        notes += "هر ردیف تعداد مراجعه‌هایی است که آن خدمت را داشته‌اند."
        notes += rangeNotes(r)

        val columns = if (byRevenue)
            listOf("خدمت", "مراجعه", "درآمد تخمینی")
        else
            listOf("خدمت", "مراجعه")

        val rows = mutableListOf<AiCard.Row>()

        for (name in ranked) {
            val visitText = fa(counts.getValue(name))

            if (byRevenue) {
                val rev = revenue[name]?.roundToLong() ?: 0L
                rows += AiCard.Row(listOf(name, visitText, money(rev)))
            } else {
                rows += AiCard.Row(listOf(name, visitText))
            }
        }

        val card = AiCard(
            tool = "top_services",
            title = if (byRevenue) "خدمات پردرآمد (تخمینی)" else "پرتکرارترین خدمات",
            subtitle = r.label,
            columns = columns,
            rows = rows,
            notes = notes
        )

        // A headline is set only for the empty case; otherwise the table alone carries the result.
        return if (rows.isEmpty()) card.copy(headline = "خدمتی ثبت نشده") else card
    }

    // limit and ordering from args; ranked only on the visits inside the range

    private fun topCustomers(step: AiQueryPlan.Step): AiCard {
        // Ranks customers on visits inside the range only; lifetime totals play no part.
        val r = range(step, "period") ?: return noRange(step)
        val limit = step.args["limit"] as? Int ?: 5
        // Spending is selected by the value spent; any other or missing value ranks by visit
        // count.
        val byRevenue = step.args["by"] == "spent"

        val list = data.visits.filter { inRange(it.time, r) }
        val grouped = list.groupBy { it.customerId }

        // Last visit within the range, used only as the tie-breaker in count ranking.
        val lastVisit = grouped.mapValues { (_, v) -> v.maxOf { it.time } }

        val ranked = grouped
            .map { (customerId, values) -> Triple(customerId, values.size, values.sumOf { it.amount }) }
            .sortedWith(
                if (byRevenue) {
                    // Spending order: total amount descending, then visit count descending, then
                    // customer ID ascending, so ties order the same way on every run.
                    compareByDescending<Triple<Long, Int, Long>> { it.third }.thenByDescending { it.second }.thenBy { it.first }
                } else {
                    // Count order: visit count descending, then most recent in-range visit first,
                    // then customer ID.
                    compareByDescending<Triple<Long, Int, Long>> { it.second }.thenByDescending { lastVisit[it.first] ?: 0L }.thenBy { it.first }
                }
            ).take(limit)

        // The amount column exists only with finance permission, and each row's masked cells
        // follow the same rule so columns and cells line up.
        val fullColumns = listOf("مشتری", "مراجعه") + if (includeFinance) listOf("مبلغ") else emptyList()

        // refFor runs only for ranked rows, in rank order, so reference numbers follow ranking
        // within the first step that shows the customer.
        val rows = ranked.map {
            val ref = refFor(it.first)
            val masked = listOf(fa(it.second)) + if (includeFinance) listOf(money(it.third)) else emptyList()
            AiCard.Row(
                cells = listOf(nameOf(it.first)) + masked,
                modelCells = listOf("مشتری #$ref") + masked
            )
        }

        val card = AiCard(
            tool = "top_customers",
            title = if (byRevenue) "مشتریان پرخرج" else "مشتریان پرمراجعه",
            subtitle = r.label,
            columns = fullColumns,
            rows = rows,
            notes = listOf("مشتری‌ها فقط بر پایه سوابق همین بازه رتبه‌بندی شده‌اند.") + rangeNotes(r)
        )

        // Empty headline text only when no customer has a visit in range.
        return if (rows.isEmpty()) card.copy(headline = "مشتری‌ای در این بازه نیست") else card
    }

    // inactive_customers: customers whose last visit is at least `days` ago

    private fun inactiveCustomers(step: AiQueryPlan.Step): AiCard {
        // The number of days is required; a missing or non-Int value returns an error card.
        val days = step.args["days"] as? Int
            ?: return error("inactive_customers", "تعداد روز مشخص نیست.")

        val limit = step.args["limit"] as? Int ?: 10

        val grouped = data.visits.groupBy { it.customerId }

        val ranked = mutableListOf<Triple<Long, Int, Long>>() // customerId, visitCount, daysSinceLast

        for ((customerId, values) in grouped) {
            val lastVisit = values.maxOf { it.time }
            // Whole days since the last visit, floored, and clamped at zero for visits timed after
            // now. Example: a last visit 45.5 days ago gives 45, which meets days = 30.
            val diffDays = maxOf(now - lastVisit, 0L) / DAY_MS

            // Only customers with at least one recorded visit are considered; the check is
            // inclusive, so exactly days ago qualifies.
            if (diffDays >= days)
                ranked.add(Triple(customerId, values.size, diffDays))
        }

        // پرمراجعه‌ترها اول
        val sorted = ranked.sortedWith(
            compareByDescending<Triple<Long, Int, Long>> { it.second }
                .thenByDescending { it.third }
                .thenBy { it.first }
        )

        // Rows are limited but the headline counts every match, and a note appears when some are
        // hidden.
        val rows = sorted.take(limit).map {
            val masked = listOf(fa(it.second), "${fa(it.third)} روز پیش")
            AiCard.Row(
                cells = listOf(nameOf(it.first)) + masked,
                modelCells = listOf("مشتری #${refFor(it.first)}") + masked
            )
        }

        // The subtitle repeats the threshold in days; the range notes do not apply, since this
        // tool uses no date range.
        return AiCard(
            tool = "inactive_customers",
            title = "مشتریان بدون مراجعه",
            subtitle = "دست‌کم ${fa(days)} روز",
            headline = "${fa(sorted.size)} مشتری",
            columns = listOf("مشتری", "تعداد مراجعه", "آخرین مراجعه"),
            rows = rows,
            notes = listOf(
                "مرتب‌شده از مشتریان پرمراجعه‌تر؛ آن‌ها که زودتر برگردانده شوند ارزش بیشتری دارند.",
                "یادآوری‌های فعال در نظر گرفته نشده است."
            ) + if (sorted.size > limit) listOf("فقط ${fa(limit)} مورد اول نمایش داده شده است.") else emptyList()
        )
    }

    /**
     * Searches customers by normalized name, or by phone digits when the query has at least four
     * digits.
     */
    private fun findCustomer(step: AiQueryPlan.Step): AiCard {
        val q = step.args["query"] as? String
            ?: return error("find_customer", "متن جست‌وجو مشخص نیست.")

        // Normalizing both sides lets spacing, zero-width non-joiners, hyphens and letter case
        // differ. A query that normalizes to empty is contained in every name, so it matches all
        // customers.
        val normalizedQuery = norm(q)
        val digits = digitsOf(q)

        // Matches are ordered by lifetime visit count descending, then ID, so the most active
        // customer comes first.
        val found = data.customers
            .filter {
                // Phone matching needs at least four query digits so that short numbers inside
                // names do not match unrelated phones.
                norm(it.name).contains(normalizedQuery) ||
                        (digits.length >= 4 && digitsOf(it.phone).contains(digits))
            }
            .sortedWith(
                compareByDescending<AiQueryData.Customer> { visitCount(it.id) }.thenBy { it.id }
            )

        if (found.isEmpty())
            return AiCard(
                tool = "find_customer",
                title = "جست‌وجوی مشتری",
                headline = "مشتری‌ای پیدا نشد",
                notes = listOf("در سوابق ثبت‌شده مشتری مطابق این متن نیست.")
            )

        // More than one match gives a candidate list, with no history, so the user can narrow the
        // query.
        if (found.size > 1) {
            val rows = found.take(MAX_MATCHES).map {
                val masked = listOf("${fa(visitCount(it.id))} مراجعه", lastVisitText(it.id))
                AiCard.Row(
                    cells = listOf(nameOf(it.id)) + masked,
                    modelCells = listOf("مشتری #${refFor(it.id)}") + masked
                )
            }
            return AiCard(
                tool = "find_customer",
                title = "چند مشتری پیدا شد",
                headline = "${fa(found.size)} مورد",
                columns = listOf("مشتری", "مراجعه", "آخرین مراجعه"),
                rows = rows,
                notes = listOf("برای دیدن سوابق، نام یا شماره را دقیق‌تر بنویسید.")
                    + if (found.size > MAX_MATCHES) listOf("فقط ${fa(MAX_MATCHES)} مورد اول نمایش داده شده است.") else emptyList()
            )
        }

        // کارت مشخصات + سوابق مراجعه تک مشتری
        val customer = found.first()
        // Assigns the customer's reference number before it appears in the summary note.
        val ref = refFor(customer.id)
        // Newest first, so list.first() is the latest visit and list.last() the earliest, as used
        // in the summary note.
        val list = data.visits.filter { it.customerId == customer.id }.sortedByDescending { it.time }
        val vehicles = data.vehicles.filter { it.customerId == customer.id }.map { it.model.trim() }.filter { it.isNotEmpty() }.distinct()
        val rows = list.take(MAX_HISTORY).map {
            AiCard.Row(
                listOf(AiDateResolver.formatDay(it.time), servicesText(it.services)) +
                        if (includeFinance) listOf(amountText(it.amount)) else emptyList()
            )
        }
        val note = mutableListOf<String>()
        // Zero-amount notes and totals appear only with finance permission, matching the amount
        // column.
        if (includeFinance) zeroAmountNote(list.count { it.amount == 0L })?.let { note.add(it) }
        // The summary names the customer by reference number only; the real name, phone and plates
        // go in localNotes.
        note.add("مشتری #$ref: ${fa(list.size)} مراجعه" + if (list.isNotEmpty()) "، اولین ${AiDateResolver.formatDay(list.last().time)}، آخرین ${AiDateResolver.formatDay(list.first().time)}" else "")
        if (vehicles.isNotEmpty()) note.add("خودروها: ${vehicles.joinToString("، ")}")
        if (includeFinance && list.isNotEmpty()) note.add("جمع پرداختی: ${money(list.sumOf { it.amount })}")
        if (list.size > MAX_HISTORY) note.add("فقط ${fa(MAX_HISTORY)} مراجعه آخر نمایش داده شده است.")
        val columns = listOf("تاریخ", "خدمات") + if (includeFinance) listOf("مبلغ") else emptyList()
        // localNotes hold the identifying details, while notes and rows use the reference label
        // and visit data.
        return AiCard(
            tool = "find_customer",
            title = "سوابق مشتری",
            headline = "${fa(list.size)} مراجعه",
            columns = columns,
            rows = rows,
            notes = note,
            localNotes = listOfNotNull(
                "نام: ${nameOf(customer.id)}",
                customer.phone.takeIf { it.isNotBlank() }?.let { "تلفن: $it" },
                data.vehicles.filter { it.customerId == customer.id && it.plate.isNotBlank() }.map { it.plate }
                    .takeIf { it.isNotEmpty() }?.let { "پلاک: ${it.joinToString("، ")}" }
            )
        )
    }

    /**
     * Searches vehicles by plate text, by plate digits (four or more), or by model name in raw or
     * canonical form.
     */
    private fun findVehicle(step: AiQueryPlan.Step): AiCard {
        val q = step.args["query"] as? String
            ?: return error("find_vehicle", "متن جست‌وجو مشخص نیست.")

        val normalizedQuery = norm(q)

        // The canonical form of the query lets a differently written model name still match the
        // canonical stored model.
        val normalizedModel = norm(AiFleetStats.canonicalModel(q))
        val digits = digitsOf(q)

        // Matches are ordered by lifetime visit-day count descending, then vehicle ID.
        val found = data.vehicles
            .filter {
                val model = norm(AiFleetStats.canonicalModel(it.model))
                norm(it.plate).contains(normalizedQuery) ||
                        (digits.length >= 4 && digitsOf(it.plate).contains(digits)) ||
                        model.contains(normalizedQuery) ||
                        model.contains(normalizedModel)
            }
            .sortedWith(
                compareByDescending<AiQueryData.Vehicle> { dayCount(it.id) }.thenBy { it.id }
            )

        if (found.isEmpty())
            return AiCard(
                tool = "find_vehicle",
                title = "جست‌وجوی خودرو",
                headline = "خودرویی پیدا نشد",
                notes = listOf("در خودروهای ثبت‌شده مورد مطابق این متن نیست.")
            )

        if (found.size > 1) {
            // Real cells pair model and plate with the owner's name; modelCells keep only the
            // model and the owner's reference label.
            val rows = found.take(MAX_MATCHES).map {
                val ref = refFor(it.customerId)
                val masked = listOf("${fa(dayCount(it.id))} مراجعه", lastVehicleDayText(it.id))
                AiCard.Row(
                    cells = listOf("${it.model.trim().ifEmpty { "نامشخص" }}${if (it.plate.isNotBlank()) " — ${it.plate}" else ""}", nameOf(it.customerId)) + masked,
                    modelCells = listOf(it.model.trim().ifEmpty { "نامشخص" }, "مشتری #$ref") + masked
                )
            }
            return AiCard(
                tool = "find_vehicle",
                title = "چند خودرو پیدا شد",
                headline = "${fa(found.size)} مورد",
                columns = listOf("خودرو", "مالک", "مراجعه", "آخرین مراجعه"),
                rows = rows,
                notes = listOf("برای دیدن سوابق، پلاک یا مدل را دقیق‌تر بنویسید.")
                    + if (found.size > MAX_MATCHES) listOf("فقط ${fa(MAX_MATCHES)} مورد اول نمایش داده شده است.") else emptyList()
            )
        }

        // کارت سوابق تک خودرو
        val vehicle = found.first()
        // Each vehicle row names its owner by the customer reference label, so vehicle and
        // customer tools share the same numbering.
        val ref = refFor(vehicle.customerId)
        // Newest first; list.first() supplies the last-visit date in the summary note.
        val list = data.vehicleDays.filter { it.vehicleId == vehicle.id }.sortedByDescending { it.time }
        val rows = list.take(MAX_HISTORY).map {
            AiCard.Row(
                listOf(AiDateResolver.formatDay(it.time), servicesText(it.services)) +
                        if (includeFinance) listOf(amountText(it.amount)) else emptyList()
            )
        }
        val note = mutableListOf<String>()
        if (includeFinance) zeroAmountNote(list.count { it.amount == 0L })?.let { note.add(it) }
        note.add("${vehicle.model.trim().ifEmpty { "نامشخص" }}، مالک مشتری #$ref: ${fa(list.size)} مراجعه" + if (list.isNotEmpty()) "، آخرین ${AiDateResolver.formatDay(list.first().time)}" else "")
        if (includeFinance && list.isNotEmpty()) note.add("جمع پرداختی: ${money(list.sumOf { it.amount })}")
        if (list.size > MAX_HISTORY) note.add("فقط ${fa(MAX_HISTORY)} مراجعه آخر نمایش داده شده است.")
        val columns = listOf("تاریخ", "خدمات") + if (includeFinance) listOf("مبلغ") else emptyList()
        return AiCard(
            tool = "find_vehicle",
            title = "سوابق خودرو",
            headline = "${fa(list.size)} مراجعه",
            columns = columns,
            rows = rows,
            notes = note,
            localNotes = listOfNotNull(
                vehicle.plate.takeIf { it.isNotBlank() }?.let { "پلاک: $it" },
                "مالک: ${nameOf(vehicle.customerId)}"
            )
        )
    }

    // ── Fleet stats — شناسنامه ناوگان ──────────────────────────────────────────

    private fun brandStats(step: AiQueryPlan.Step): AiCard {
        // The brand argument is mapped through brandOf before comparing, so the filter below uses
        // exact equality on that result.
        val query = (step.args["brand"] as? String)?.let(AiFleetStats::brandOf)

        // Brands are sorted by registered count descending, then by name, for a stable order.
        val rows = AiFleetStats.brandLines(fleetRefs, fleetVisits)
            .sortedWith(compareByDescending<AiFleetStats.BrandLine> { it.registered }.thenBy { it.brand })

        // A specific brand shows its matching row with no row cap; otherwise only the top
        // MAX_FLEET_ROWS brands are shown.
        val shown = if (query != null) rows.filter { it.brand == query } else rows.take(MAX_FLEET_ROWS)

        if (shown.isEmpty())
            return AiCard(
                tool = "brand_stats",
                title = "آمار برند",
                headline = if (query != null) "خودرویی از «$query» ثبت نشده" else "خودرویی ثبت نشده",
                notes = listOf("نبودن برند در فهرست یعنی هیچ خودرویی از آن ثبت نشده، نه اینکه داده ناقص باشد.")
            )

        val columns = listOf("برند", "ثبت‌شده", "تعمیرشده", "مراجعه") + if (includeFinance) listOf("درآمد") else emptyList()

        val cardRows = shown.map {
            AiCard.Row(listOf(it.brand, fa(it.registered), fa(it.repairedVehicles), fa(it.visits)) + if (includeFinance) listOf(money(it.revenue)) else emptyList())
        }

        val note = mutableListOf(FLEET_DEFINITION)

        // Model names are listed only when one brand is requested, taken from the first shown row.
        if (query != null)
            shown.first().models.takeIf { it.isNotEmpty() }?.let { note.add("مدل‌ها: ${it.joinToString("، ")}") }

        // The truncation note applies only to the unfiltered list.
        if (query == null && rows.size > MAX_FLEET_ROWS)
            note.add("فقط ${fa(MAX_FLEET_ROWS)} برند اول نمایش داده شده است.")

        return AiCard(
            tool = "brand_stats",
            title = if (query != null) "آمار برند $query" else "آمار برندها",
            columns = columns,
            rows = cardRows,
            notes = note
        )
    }

    /**
     * Model rows keep the order modelLines returns; this method filters and truncates but does not
     * re-sort.
     */
    private fun modelStats(step: AiQueryPlan.Step): AiCard {
        val query = step.args["model"] as? String

        // Reassigned when a model filter is given.
        var lines = AiFleetStats.modelLines(fleetRefs, fleetVisits)

        // A row matches if its normalized model contains either the raw or the canonical needle,
        // so both spellings work.
        if (query != null) {
            val needle = norm(query)
            val canonicalNeedle = norm(AiFleetStats.canonicalModel(query))

            lines = lines.filter {
                norm(it.model).contains(needle) || norm(it.model).contains(canonicalNeedle)
            }
        }

        // The cap applies even when filtering, and this card adds no truncation note.
        val shown = lines.take(MAX_FLEET_ROWS)

        if (shown.isEmpty())
            return AiCard(
                tool = "model_stats",
                title = "آمار مدل",
                headline = "مدلی مطابق این نام ثبت نشده",
                notes = listOf("نبودن مدل در فهرست یعنی هیچ خودرویی با این نام ثبت نشده.")
            )

        val columns = listOf("مدل", "ثبت‌شده", "تعمیرشده", "مراجعه") + if (includeFinance) listOf("درآمد") else emptyList()

        val cardRows = shown.map {
            AiCard.Row(listOf(it.model, fa(it.registered), fa(it.repairedVehicles), fa(it.visits)) + if (includeFinance) listOf(money(it.revenue)) else emptyList())
        }

        return AiCard(
            tool = "model_stats",
            title = "آمار مدل‌ها",
            columns = columns,
            rows = cardRows,
            notes = listOf(FLEET_DEFINITION)
        )
    }

    // ── new_vs_returning ──────────────────────────────────────────────────────

    private fun newVsReturning(step: AiQueryPlan.Step): AiCard {
        // Uses the same classification as numbers, so the two rows split the distinct customers in
        // range.
        val r = range(step, "period") ?: return noRange(step)
        val n = numbers(r)
        // Equals the distinct customers with a visit in range, since numbers puts each one in
        // exactly one group.
        val total = n.newCustomers + n.returningCustomers

        return AiCard(
            tool = "new_vs_returning",
            title = "مشتری جدید و برگشتی",
            subtitle = r.label,
            headline = "${fa(total)} مشتری",
            columns = listOf("نوع", "تعداد"),
            rows = listOf(
                AiCard.Row(listOf("مشتری جدید", fa(n.newCustomers))),
                AiCard.Row(listOf("مشتری برگشتی", fa(n.returningCustomers)))
            ),
            notes = listOf("جدید: اولین مراجعه عمرش در همین بازه بوده. برگشتی: در این بازه آمده و پیش از آن هم آمده بود.") + rangeNotes(r)
        )
    }

    // ── trend — weekly or monthly buckets with a chart ────────────────────────

    private fun trend(step: AiQueryPlan.Step): AiCard {
        // Builds week or month buckets over the range, clamped to recorded history and today, and
        // computes one value per bucket.
        val r = range(step, "period") ?: return noRange(step)
        val metric = step.args["metric"] as? String ?: return error("trend", "معیار مشخص نیست.")
        // Only the value week gives weekly buckets; anything else gives monthly.
        val byWeek = step.args["by"] == "week"

        // No history means no bucket bounds, so a headline-only card is returned.
        val firstEver = earliest
            ?: return AiCard(tool = "trend", title = "روند", subtitle = r.label, headline = "هنوز هیچ سابقه‌ای ثبت نشده است.")

        // bounded range start: no earlier than firstEver
        val bStart = maxOf(r.start, firstEver)

        // bounded range end: no later than end of today
        val bEnd = minOf(r.endExclusive, startOfDay(now) + DAY_MS)

        // Bucket layout comes from AiDateResolver; an empty result returns the no-data card below.
        val buckets = AiDateResolver.buckets(bStart, bEnd, byWeek)

        if (buckets.isEmpty())
            return AiCard(tool = "trend", title = "روند", subtitle = r.label, headline = "این بازه داده‌ای ندارد.")

        val isMoney = metric == "revenue" || metric == "avg_invoice"

        // revenue, visits and new_customers map directly; every other metric is treated as average
        // invoice, with zero for a bucket that has no priced visits.
        val values = buckets.map { b ->
            val n = numbers(b)
            when (metric) {
                "revenue" -> n.revenue
                "visits" -> n.visits.toLong()
                "new_customers" -> n.newCustomers.toLong()
                else -> n.average ?: 0L
            }
        }

        // The total is recomputed over the whole span rather than combined from bucket values.
        // Example: buckets of revenue 100 (one priced visit) and 900 (three priced) give an
        // overall average of 1000 / 4 = 250, not the mean of 100 and 300, which is 200.
        val widened = numbers(AiDateResolver.Range(buckets.first().start, buckets.last().endExclusive, r.label))

        val total = when (metric) {
            "revenue" -> "جمع ${money(widened.revenue)}"
            "visits" -> "جمع ${fa(widened.visits)} مراجعه"
            "new_customers" -> "جمع ${fa(widened.newCustomers)} مشتری جدید"
            else -> widened.average?.let { "میانگین کل ${money(it)}" }
                ?: if (widened.visits > 0) "مبلغی ثبت نشده" else "بدون مراجعه"
        }

        val metricTitle = when (metric) {
            "revenue" -> "درآمد"
            "visits" -> "تعداد مراجعه"
            "new_customers" -> "مشتریان جدید"
            else -> "میانگین فاکتور"
        }

        val title = "روند $metricTitle"
        val scope = r.label + if (byWeek) " — هفتگی" else " — ماهانه"
        val valueLabel = if (byWeek) "هفته" else "ماه"

        val columns = listOf(valueLabel, metricTitle)

        val rows = buckets.mapIndexed { index, b ->
            AiCard.Row(listOf(b.label, show(isMoney, values[index])))
        }

        // maxByOrNull keeps the first index on ties, so the earliest bucket with the highest value
        // is named.
        val bestIndex = values.indices.maxByOrNull { values[it] }

        val note = mutableListOf<String>()

        // The best-bucket note is skipped when every value is zero or below.
        if (bestIndex != null && values[bestIndex] > 0L)
            note += "بیشترین: ${buckets[bestIndex].label} (${show(isMoney, values[bestIndex])})"

        if (metric == "avg_invoice")
            note += "ستونِ بدون مراجعه صفر نشان داده شده است."

        note += (if (byWeek) "هر ستون یک هفته از شنبه تا جمعه است" else "هر ستون یک ماه شمسی است") +
                "؛ ستون اول و آخر ممکن است ناقص باشند."

        if (metric == "visits")
            note += VISIT_DEFINITION

        note += rangeNotes(r)

        // Compares against the unclamped range start, so the note shows whenever bStart was moved
        // forward.
        if (r.start < firstEver)
            note += "نمودار از اولین سابقه ثبت‌شده (${AiDateResolver.formatDay(firstEver)}) شروع می‌شود."

        return AiCard(
            tool = "trend",
            title = title,
            subtitle = scope,
            headline = total,
            columns = columns,
            rows = rows,
            notes = note,
            chart = AiCard.Chart(buckets.map { it.label }, values, isMoney)
        )
    }

    /**
     * Formats a value as money or as a plain count.
     */
    private fun show(isMoney: Boolean, v: Long): String = if (isMoney) money(v) else fa(v)

    // ── technician_stats ──────────────────────────────────────────────────────

    private fun technicianStats(step: AiQueryPlan.Step): AiCard {
        // Counts each technician's operations in the range, sums their labor, and ranks by that
        // total.
        val r = range(step, "period") ?: return noRange(step)
        val limit = step.args["limit"] as? Int ?: 10

        // Operations are dated by their own time, not by the visit or invoice time.
        val ops = data.operations.filter { inRange(it.time, r) }

        // The empty card has no range notes, unlike the non-empty card below.
        if (ops.isEmpty())
            return AiCard(
                tool = "technician_stats",
                title = "عملکرد تعمیرکارها",
                subtitle = r.label,
                headline = "عملیات تعمیری در این بازه ثبت نشده",
                notes = listOf("بر پایه عملیات تعمیرِ ثبت‌شده در پذیرش و نام «انجام‌دهنده»ی هر عملیات، به تاریخ ثبت عملیات.")
            )

        // operations with a blank technician name are counted separately
        val withName = ops.filter { it.technician.isNotBlank() }
        // Blank-named operations are left out of the groups; the note reports how many.
        val blankCount = ops.size - withName.size

        // grouped and named by the normalized, trimmed technician name
        val grouped: List<Triple<String, List<AiQueryData.Operation>, Long>> =
            withName
                .groupBy { AiFleetStats.normalize(it.technician).trim() }
                .map { (name, opList) -> Triple(name, opList, opList.sumOf { it.laborCost }) }

        // Ranked by summed labor cost descending, then name, even when finance is off and the
        // labor column is hidden.
        val sorted = grouped.sortedWith(
            compareByDescending<Triple<String, List<AiQueryData.Operation>, Long>> { it.third }.thenBy { it.first }
        )

        // The intake column counts distinct intake IDs among the technician's operations, so
        // several operations on one intake count once.
        val columns = listOf("تعمیرکار", "عملیات", "پذیرش") + if (includeFinance) listOf("اجرت ثبت‌شده") else emptyList()

        // masked rows carry local labels collected in techLabels
        val rows = sorted.take(limit).map {
            val name = it.first
            val opList = it.second
            val laborCost = it.third
            val masked = listOf(fa(opList.size), fa(opList.map { op -> op.intakeId }.distinct().size)) +
                    if (includeFinance) listOf(money(laborCost)) else emptyList()
            // techLabel runs only for shown rows, in rank order, so numbering follows ranking the
            // first time each name appears.
            AiCard.Row(
                cells = listOf(name) + masked,
                modelCells = listOf(techLabel(name)) + masked
            )
        }

        val note = mutableListOf(TECH_DEFINITION)

        if (blankCount > 0)
            note.add("${fa(blankCount)} عملیات «انجام‌دهنده» ثبت‌شده ندارد و در فهرست نیامده است.")

        if (sorted.size > limit)
            note.add("فقط ${fa(limit)} تعمیرکار اول نمایش داده شده است.")

        note.addAll(rangeNotes(r))

        return AiCard(
            tool = "technician_stats",
            title = "عملکرد تعمیرکارها",
            subtitle = r.label,
            headline = "${fa(ops.size)} عملیات",
            columns = columns,
            rows = rows,
            notes = note
        )
    }

    // ── revenue_breakdown ─────────────────────────────────────────────────────

    private fun revenueBreakdown(step: AiQueryPlan.Step): AiCard {
        // Splits invoiced revenue into components and reports, as a note, any range revenue not
        // covered by invoices.
        val r = range(step, "period") ?: return noRange(step)
        // اقلام فقط از فاکتور می‌آیند
        val invoices = data.invoices.filter { inRange(it.time, r) }
        // Visit revenue for the same range is used only to find the un-invoiced remainder.
        val n = numbers(r)
        // باقی‌مانده = درآمد ثبت‌شده‌ای که فاکتوری برایش نیست؛ تفکیک ندارد،
        // پس جداگانه گفته می‌شود.
        val invoicedRevenue = invoices.sumOf { it.total }
        // Positive when visit revenue exceeds invoice totals. Example: 5,000 visit revenue and
        // 3,800 invoiced leaves 1,200 reported as unitemized. A zero or negative result adds no
        // note.
        val unitemized = n.revenue - invoicedRevenue

        val note = mutableListOf(
            "فقط پذیرش‌هایی که با فاکتور ثبت و به سابقه تبدیل شده‌اند (${fa(invoices.size)} فاکتور) تفکیک دارند."
        )

        // Notes are built before the empty check, so the no-invoice card still carries them.
        if (unitemized > 0L)
            note.add(money(unitemized) + " از درآمد این بازه بدون فاکتور جزئی (ثبت مستقیم سابقه) است و تفکیک ندارد.")

        note.add("سود خالص حساب نمی‌شود، چون قیمت خرید قطعه ثبت نمی‌شود.")
        note.addAll(rangeNotes(r))

        if (invoices.isEmpty())
            return AiCard(
                tool = "revenue_breakdown",
                title = "تفکیک درآمد",
                subtitle = r.label,
                headline = "فاکتور جزئی در این بازه نیست",
                notes = note
            )

        // The discount is negated so it appears as a subtraction. Example: parts 500, labor 300
        // and discount 50 give rows 300, 500 and −50, followed by the total row.
        val itemized = listOf(
            "اجرت عملیات" to invoices.sumOf { it.operationsLabor },
            "اجرت کلی پذیرش" to invoices.sumOf { it.intakeLabor },
            "قطعات" to invoices.sumOf { it.parts },
            "هزینه‌های جانبی" to invoices.sumOf { it.extras },
            "تخفیف" to -invoices.sumOf { it.discount }
        )

        // سطرهای صفر حذف می‌شوند؛ فقط سطر جمع همیشه می‌ماند.
        val rows = itemized
            .filter { it.second != 0L }
            .map { AiCard.Row(listOf(it.first, money(it.second))) } +
                AiCard.Row(listOf("جمع فاکتورها", money(invoicedRevenue)))

        // The headline is the sum of invoice totals, not visit revenue.
        return AiCard(
            tool = "revenue_breakdown",
            title = "تفکیک درآمد",
            subtitle = r.label,
            headline = money(invoicedRevenue),
            columns = listOf("بخش", "مبلغ"),
            rows = rows,
            notes = note
        )
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    // local midnight for a given timestamp
    private fun startOfDay(t: Long): Long =
        Calendar.getInstance().apply {
            // Uses the default time zone of Calendar.getInstance(), so the end of today in trend
            // depends on the device zone.
            timeInMillis = t
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /**
     * Ranges arrive already resolved in step.ranges; a missing key gives null, and callers turn
     * that into noRange.
     */
    private fun range(step: AiQueryPlan.Step, key: String): AiDateResolver.Range? = step.ranges[key]

    /**
     * Shared error card for any handler whose required range key is missing.
     */
    private fun noRange(step: AiQueryPlan.Step): AiCard =
        error(step.tool, "بازه زمانی مشخص نیست.")

    /**
     * An error card has a fixed title and the message as its only note, with no headline or rows.
     */
    private fun error(tool: String, message: String): AiCard =
        AiCard(tool = tool, title = "خطا", notes = listOf(message))

    /**
     * Returns the existing number or assigns the next one. Example: customers 42, 7, then 42 again
     * get 1, 2, 1.
     */
    private fun refFor(customerId: Long): Int {
        customerToRef[customerId]?.let { return it }
        // Numbering starts at 1 and grows by the map size, so numbers are never reused within an
        // engine.
        val ref = refToCustomer.size + 1
        refToCustomer[ref] = customerId
        customerToRef[customerId] = ref
        return ref
    }

    /**
     * Names are trimmed when cached; an unknown or blank name shows the generic fallback word
     * instead of an empty cell.
     */
    private fun nameOf(id: Long): String = names[id].orEmpty().ifEmpty { "مشتری" }

    // Lookups over the cached groupings

    private fun visitCount(id: Long): Int = visitsByCustomer[id]?.size ?: 0

    /**
     * Uses lifetime visits rather than a range; a customer with no visits shows a dash.
     */
    private fun lastVisitText(id: Long): String =
        visitsByCustomer[id]?.maxOfOrNull { it.time }?.let { AiDateResolver.formatDay(it) } ?: "—"

    /**
     * Counts the vehicle's recorded days over all history; it is the sort key in findVehicle.
     */
    private fun dayCount(vehicleId: Long): Int = daysByVehicle[vehicleId]?.size ?: 0

    private fun lastVehicleDayText(vehicleId: Long): String =
        daysByVehicle[vehicleId]?.maxOfOrNull { it.time }?.let { AiDateResolver.formatDay(it) } ?: "—"

    // Amount shown in history rows
    private fun amountText(a: Long): String = if (a == 0L) "مبلغ ثبت نشده" else money(a)

    // Note when a history list contains visits with no amount
    private fun zeroAmountNote(n: Int): String? =
        if (n > 0)
            "${fa(n)} مراجعه مبلغ ثبت‌شده ندارد؛ در جمع پرداختی صفر حساب شده است."
        else null

    /**
     * Service names joined with the Persian comma, or a dash when none were recorded.
     */
    private fun servicesText(s: List<String>): String =
        if (s.isEmpty()) "—" else s.joinToString("، ")

    /**
     * Instance wrappers delegating to the companion formatters.
     */
    private fun fa(n: Long): String =
        Companion.fa(n)

    private fun fa(n: Int): String =
        Companion.fa(n.toLong())

    private fun money(n: Long): String =
        Companion.money(n)

    /**
     * Shared search key: normalized, lowercased, and stripped of spaces, zero-width non-joiners
     * and hyphens, so "ab-c d" and "ABCD" become the same key.
     */
    private fun norm(s: String): String =
        AiFleetStats.normalize(s).lowercase().replace(" ", "").replace("\u200c", "").replace("-", "")

    /**
     * Keeps only ASCII 0–9 from the normalized text; used for phone and plate digit matching.
     */
    private fun digitsOf(s: String): String =
        AiFleetStats.normalize(s).filter { it in '0'..'9' }
}

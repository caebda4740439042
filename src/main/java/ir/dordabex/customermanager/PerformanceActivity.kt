/*
 * Builds a reports screen from stored service data: onCreate checks the reports entitlement,
 * inflates the layout and wires the period and metric controls, then load reads visits and
 * customers on a background thread into the visits and customers fields. Once they arrive, each
 * section renderer draws from those two lists once. Later taps redraw only their own section:
 * period and metric taps rerun renderPeriod, and month chips rerun renderSeasonality, which keeps
 * its choice in seasonMonth. Small view factories (card, title, body, bar, vertical, horizontal)
 * build the dynamic rows, and the formatting helpers turn Long values into Persian digits.
 */
package ir.dordabex.customermanager

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import ir.dordabex.customermanager.databinding.ActivityPerformanceBinding
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Performance analysis with scrollable financial charts and Persian reports.
 */
class PerformanceActivity : AppCompatActivity() {

    /**
     * Chooses which value of each period stat the main chart plots; VISITS also switches the chart
     * formatter from compact money to plain Persian digits.
     */
    private enum class Metric { REVENUE, VISITS, TICKET }

    /**
     * Re-read on every access, so each render measures against the current clock rather than the
     * moment the activity was created.
     */
    private val now: Long
        get() = System.currentTimeMillis()

    private lateinit var binding: ActivityPerformanceBinding
    /**
     * Jalali month 1..12 selected in the seasonality strip; 0 means not chosen yet, and the first
     * renderSeasonality call replaces it.
     */
    private var seasonMonth = 0
    /**
     * Set only when load finishes; until then every renderer reads these empty lists.
     */
    private var visits: List<PerformanceEngine.Visit> = emptyList()
    private var customers: List<PerformanceEngine.CustomerInfo> = emptyList()
    /**
     * Period and metric start at MONTH and REVENUE, and only the button handlers below change
     * them.
     */
    private var period = PerformanceEngine.Period.MONTH
    private var metric = Metric.REVENUE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        // If the feature is refused, the activity finishes before binding is assigned, so nothing
        // after this may touch the lateinit binding.
        if (!EntitlementManager.requireFeature(this, EntitlementManager.Feature.REPORTS)) {
            finish(); return
        }
        binding = ActivityPerformanceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "تحلیل عملکرد", true)

        // Each handler only updates period or metric and calls renderPeriod; the other sections do
        // not depend on these two values and are not redrawn.
        binding.buttonPeriodWeek.setOnClickListener { period = PerformanceEngine.Period.WEEK; renderPeriod() }
        binding.buttonPeriodMonth.setOnClickListener { period = PerformanceEngine.Period.MONTH; renderPeriod() }
        binding.buttonPeriodYear.setOnClickListener { period = PerformanceEngine.Period.YEAR; renderPeriod() }
        binding.chipMetricRevenue.setOnClickListener { metric = Metric.REVENUE; renderPeriod() }
        binding.chipMetricVisits.setOnClickListener { metric = Metric.VISITS; renderPeriod() }
        binding.chipMetricTicket.setOnClickListener { metric = Metric.TICKET; renderPeriod() }

        load()
    }

    /**
     * Runs in lifecycleScope, so the work is cancelled with the activity; loadData runs on the IO
     * dispatcher and the view updates resume on the main thread.
     */
    private fun load() {
        lifecycleScope.launch {
            val (loadedVisits, loadedCustomers) = withContext(Dispatchers.IO) { loadData() }
            visits = loadedVisits; customers = loadedCustomers
            binding.progressPerformance.visibility = View.GONE
            // With no visits, the empty message is shown and every renderer is skipped, so
            // containerPerformance is never made visible.
            if (visits.isEmpty()) { binding.textPerformanceEmpty.visibility = View.VISIBLE; return@launch }
            binding.containerPerformance.visibility = View.VISIBLE
            // Every renderer reads the visits and customers fields assigned just above, so the
            // assignment must come first.
            renderInsights(); renderPeriod(); renderCohorts(); renderSeasonality(); renderSources(); renderWeekdays()
        }
    }

    /**
     * Builds invoice totals per converted service record: the operation, part and extra sums are
     * keyed by intake id and default to 0 when an intake has none. Each converted intake then maps
     * its convertedServiceRecordId to the after-discount total from InvoiceCalculator. With
     * associate, if two intakes share a record id, the later one wins.
     */
    private suspend fun loadData(): Pair<List<PerformanceEngine.Visit>, List<PerformanceEngine.CustomerInfo>> {
        val db = AppDatabase.getInstance(application).insightsDao()
        val opSums = db.operationSums().associate { it.intakeId to it.total }
        val partSums = db.partSums().associate { it.intakeId to it.total }
        val extraSums = db.extraSums().associate { it.intakeId to it.total }
        val recordTotals = db.convertedIntakes().associate { intake ->
            intake.convertedServiceRecordId to InvoiceCalculator.compute(
                opSums[intake.id] ?: 0L,
                partSums[intake.id] ?: 0L,
                extraSums[intake.id] ?: 0L,
                intake.laborCost,
                DiscountType.from(intake.discountType),
                intake.discountValue
            ).afterDiscount
        }
        // Maps vehicle id to owning customer id; buildVisits receives it together with the
        // per-record totals.
        val vehicleOwner = db.vehicles().associate { it.id to it.customerId }
        val visits = PerformanceEngine.buildVisits(db.perfRecords(), vehicleOwner, recordTotals)
        val customers = db.perfCustomers().map {
            PerformanceEngine.CustomerInfo(it.id, it.referralSource)
        }
        return visits to customers
    }

    /**
     * Clears the container and adds one card per insight; the card title colour follows the
     * three-state positive flag (true, false, or null for neutral).
     */
    private fun renderInsights() {
        val container = binding.containerInsights
        container.removeAllViews()
        val items = PerformanceEngine.insights(visits, customers, now)
        if (items.isEmpty()) {
            // With no insights, a single secondary-text card explains that more history is needed.
            container.addView(card(listOf(body("برای نکته‌ها دست‌کم سه ماه سابقه لازم است. با ادامه ثبت پذیرش‌ها، این بخش خودکار پر می‌شود.", secondary = true))))
            return
        }
        items.forEach { insight ->
            val color = when (insight.positive) {
                true -> R.color.st_ready
                false -> R.color.status_overdue
                null -> R.color.asa_accent
            }
            container.addView(card(listOf(title(insight.title, color), body(insight.text, false))))
        }
    }

    /**
     * Shows 12 bars for WEEK and MONTH and 5 for YEAR. MONTH asks the engine for 24 periods but
     * shows only the last 12. The earlier 12 stay in series, so showMainDetail can find its
     * comparison stat (key minus 100) even when that stat lies outside the displayed window.
     */
    private fun renderPeriod() {
        val bars = when (period) {
            PerformanceEngine.Period.WEEK, PerformanceEngine.Period.MONTH -> 12
            PerformanceEngine.Period.YEAR -> 5
        }
        val series = PerformanceEngine.series(
            visits,
            period,
            now,
            if (period == PerformanceEngine.Period.MONTH) 24 else bars
        )
        val displayed = series.takeLast(bars)
        // In month view each bar label is cut at its first space (substringBefore returns the
        // whole label if there is none); the detail text still uses the full label.
        val labels = displayed.map { item ->
            if (period == PerformanceEngine.Period.MONTH) item.label.substringBefore(' ') else item.label
        }
        // Visit counts are widened to Long so every metric fits the chart's single Long value
        // list.
        val values = displayed.map { item ->
            when (metric) {
                Metric.REVENUE -> item.revenue
                Metric.VISITS -> item.visits.toLong()
                Metric.TICKET -> item.averageTicket
            }
        }
        val formatter: (Long) -> String =
            if (metric == Metric.VISITS) ::formatPersianNumber else ::compactMoney

        // The click index refers to displayed; the full series is passed along for the comparison
        // lookup.
        binding.chartMain.setData(
            labels,
            values,
            valueFormatter = formatter
        ) { index -> showMainDetail(displayed[index], series) }
        // If the chart still holds a selection inside the new range, its detail text is refreshed;
        // otherwise the old text stays.
        binding.chartMain.selectedIndex
            .takeIf { it in displayed.indices }
            ?.let { showMainDetail(displayed[it], series) }

        // The second chart stacks two values per period: new customers and returning customers.
        binding.chartCustomers.setData(
            labels,
            displayed.map { it.newCustomers.toLong() },
            displayed.map { it.returningCustomers.toLong() },
            valueFormatter = { formatPersianNumber(it) }
        ) { index -> showCustomersDetail(displayed[index]) }
        binding.chartCustomers.selectedIndex
            .takeIf { it in displayed.indices }
            ?.let { showCustomersDetail(displayed[it]) }

        binding.textPerformanceTitle.text = when (period) {
            PerformanceEngine.Period.WEEK -> "عملکرد ۱۲ هفته اخیر"
            PerformanceEngine.Period.MONTH -> "عملکرد ۱۲ ماه اخیر"
            PerformanceEngine.Period.YEAR -> "عملکرد سال‌ها"
        }
        highlight(binding.buttonPeriodWeek, period == PerformanceEngine.Period.WEEK)
        highlight(binding.buttonPeriodMonth, period == PerformanceEngine.Period.MONTH)
        highlight(binding.buttonPeriodYear, period == PerformanceEngine.Period.YEAR)
        chip(binding.chipMetricRevenue, metric == Metric.REVENUE)
        chip(binding.chipMetricVisits, metric == Metric.VISITS)
        chip(binding.chipMetricTicket, metric == Metric.TICKET)

        // Posting waits until layout is done, so fullScroll reaches the right end, where the last
        // entries of displayed are drawn.
        binding.scrollChartMain.post { binding.scrollChartMain.fullScroll(android.view.View.FOCUS_RIGHT) }
        binding.scrollChartCustomers.post { binding.scrollChartCustomers.fullScroll(android.view.View.FOCUS_RIGHT) }
    }

    /**
     * Builds one detail line. The average ticket appears only when some visits are priced, and the
     * unpriced count appears when visits exceed priced visits. In month view the change uses the
     * stat whose key is 100 lower. For example, 2,000,000 before and 2,500,000 now gives 25 with
     * the "more" word; 1,500,000 gives -25, shown as 25 with the "less" word. toInt truncates
     * toward zero, and a zero previous revenue is skipped to avoid dividing by it.
     */
    private fun showMainDetail(
        selected: PerformanceEngine.PeriodStat,
        allStats: List<PerformanceEngine.PeriodStat>
    ) {
        val detail = buildString {
            append("${selected.label} — درآمد ${PerformanceEngine.money(selected.revenue)} تومان")
            append(" · ${formatPersianNumber(selected.visits.toLong())} مراجعه")
            if (selected.pricedVisits > 0) append(" · میانگین فاکتور ${PerformanceEngine.money(selected.averageTicket)}")
            if (selected.visits > selected.pricedVisits) {
                append(" · ${formatPersianNumber((selected.visits - selected.pricedVisits).toLong())} مراجعه بدون مبلغ")
            }

            if (period == PerformanceEngine.Period.MONTH) {
                allStats.firstOrNull { it.key == selected.key - 100 }?.let { previous ->
                    if (previous.revenue > 0L) {
                        val ratio = ((selected.revenue - previous.revenue) * 100.0 / previous.revenue).toInt()
                        append("\nنسبت به ${previous.label}: ${formatPersianNumber(abs(ratio).toLong())}٪ ${if (ratio >= 0) "بیشتر" else "کمتر"}")
                    }
                }
            }
        }
        binding.textChartMainDetail.text = detail
    }

    private fun showCustomersDetail(selected: PerformanceEngine.PeriodStat) {
        binding.textChartCustomersDetail.text =
            "${selected.label}: ${formatPersianNumber(selected.newCustomers.toLong())} مشتری جدید، ${formatPersianNumber(selected.returningCustomers.toLong())} مشتری قدیمی برگشت"
    }

    /**
     * Requests 12 cohorts, drops those without new customers and reverses the engine's order. A
     * null rate is shown as 0, and the bar is scaled to 100.
     */
    private fun renderCohorts() {
        val container = binding.containerCohorts
        container.removeAllViews()
        val cohorts = PerformanceEngine.cohorts(visits, now, 12).filter { it.newCustomers > 0 }.reversed()
        if (cohorts.isEmpty()) {
            container.addView(body("هنوز داده کافی نیست.", true))
            return
        }
        cohorts.forEach { cohort ->
            val rate = cohort.rate ?: 0
            val row = vertical().apply {
                setPadding(0, dp(10), 0, 0)
                addView(title("${cohort.label} — ${formatPersianNumber(cohort.newCustomers.toLong())} مشتری جدید", R.color.asa_text_primary))
                addView(body("${formatPersianNumber(cohort.returned.toLong())} نفر برگشتند (${formatPersianNumber(rate.toLong())}٪)${if (!cohort.complete) " — در جریان" else ""}", true))
                addView(bar(rate, 100, R.color.st_ready))
            }
            container.addView(row)
        }
    }

    /**
     * The monthly array is indexed by month minus one. The default month is chosen only while
     * seasonMonth is 0, so a month the user picked survives redraws. The current Gregorian date is
     * converted to a Jalali month; if that month has no visits, the busiest month is used instead.
     * maxBy returns the first maximum, so ties and an all-zero year pick the earliest month.
     */
    private fun renderSeasonality() {
        val monthly = PerformanceEngine.visitsPerMonth(visits)
        if (seasonMonth == 0) {
            val nowMonth = Calendar.getInstance().let {
                PersianDateUtils.gregorianToJalali(
                    it.get(Calendar.YEAR),
                    it.get(Calendar.MONTH) + 1,
                    it.get(Calendar.DAY_OF_MONTH)
                ).month
            }
            // Fall back to the busiest month when the current month has no visits
            seasonMonth = nowMonth.takeIf { monthly[it - 1] > 0 }
                ?: (monthly.indices.maxBy { monthly[it] } + 1)
        }
        val container = binding.containerSeasonMonths
        container.removeAllViews()
        // Adds one chip per month name: accent for the selection, border colour for months with
        // zero visits, secondary colour otherwise. A tap sets seasonMonth and rebuilds the whole
        // section, chips included.
        PersianDateUtils.monthNames.forEachIndexed { index, name ->
            val month = index + 1
            val selected = month == seasonMonth
            val view = TextView(this).apply {
                text = name
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(dp(14), dp(7), dp(14), dp(7))
                background = ContextCompat.getDrawable(this@PerformanceActivity, R.drawable.bg_status_chip)
                typeface = Typeface.create(if (selected) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
                setTextColor(ContextCompat.getColor(this@PerformanceActivity, when {
                    selected -> R.color.asa_accent
                    monthly[index] == 0 -> R.color.asa_border
                    else -> R.color.asa_text_secondary
                }))
                setOnClickListener { seasonMonth = month; renderSeasonality() }
            }
            // -2 is WRAP_CONTENT for both width and height.
            container.addView(view, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
        }
        // Posted so the chips have been measured before scrolling. The selected chip is centred:
        // with left 600, scroll width 400 and chip width 80, the target is 600 - 160 = 440.
        // Negative targets for the first months are clamped to 0.
        binding.scrollSeasonMonths.post {
            container.getChildAt(seasonMonth - 1)?.let { chip ->
                val target = chip.left - (binding.scrollSeasonMonths.width - chip.width) / 2
                binding.scrollSeasonMonths.smoothScrollTo(target.coerceAtLeast(0), 0)
            }
        }

        val profile = binding.containerSeasonality
        profile.removeAllViews()
        val rows = PerformanceEngine.servicesInMonth(visits, seasonMonth)
        val monthName = PersianDateUtils.monthNames[seasonMonth - 1]
        // With no services recorded for the month, only a message is shown, and the visit count
        // and bars are skipped.
        if (rows.isEmpty()) {
            profile.addView(body("در $monthName هنوز خدمتی ثبت نشده است.", true).apply { setPadding(0, dp(10), 0, 0) })
            return
        }
        profile.addView(body("${formatPersianNumber(monthly[seasonMonth - 1].toLong())} مراجعه در $monthName", true).apply { setPadding(0, dp(8), 0, 0) })
        // Bars are scaled against the month's largest service count.
        val maxSpecial = rows.maxOf { it.count }
        rows.forEach { item ->
            val row = vertical().apply {
                setPadding(0, dp(10), 0, 0)
                addView(horizontal().apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(this@PerformanceActivity).apply {
                        text = item.service
                        textSize = 14f
                        setTextColor(ContextCompat.getColor(this@PerformanceActivity, R.color.asa_text_primary))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(TextView(this@PerformanceActivity).apply {
                        text = "${formatPersianNumber(item.count.toLong())} بار"
                        textSize = 14f
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setTextColor(ContextCompat.getColor(this@PerformanceActivity, R.color.asa_text_primary))
                        setPadding(dp(10), 0, 0, 0)
                    })
                })
                // Computes count / ratio * 12, truncated. For example, count 6 with ratio 2.0
                // gives 36, while count 1 with ratio 4.0 gives 3. The badge appears only when the
                // ratio is at least 1.5 and this value is at least 5, so services with very few
                // visits get no badge however high their ratio.
                val extraMonths = (item.count / item.ratio * 12).toInt()
                if (item.ratio >= 1.5 && extraMonths >= 5) {
                    addView(TextView(this@PerformanceActivity).apply {
                        text = "${PerformanceEngine.ratioText(item.ratio)} برابر میانگین ماهانه این خدمت"
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(this@PerformanceActivity, R.color.asa_accent))
                    })
                }
                addView(bar(item.count, maxSpecial, R.color.asa_accent))
            }
            profile.addView(row)
        }
    }

    /**
     * Drops sources with no customers and scales each bar against the largest customer count. A
     * source whose customers have no visits gets a fixed text instead of money figures, and a null
     * return rate is shown as 0.
     */
    private fun renderSources() {
        val container = binding.containerSources
        container.removeAllViews()
        val sources = PerformanceEngine.sources(customers, visits).filter { it.customers > 0 }
        if (sources.isEmpty()) {
            container.addView(body("هنوز منبع آشنایی ثبت نشده است.", true))
            return
        }
        val maxCount = sources.maxOf { it.customers }
        sources.forEach { source ->
            val row = vertical().apply {
                setPadding(0, dp(10), 0, 0)
                addView(title("${source.source} — ${formatPersianNumber(source.customers.toLong())} مشتری", R.color.asa_text_primary))
                val detail = if (source.activeCustomers == 0) {
                    "هنوز مراجعه‌ای نداشته‌اند"
                } else {
                    "میانگین خرید هر مشتری ${PerformanceEngine.money(source.averagePerCustomer)} تومان · بازگشت ${formatPersianNumber((source.returnRate ?: 0).toLong())}٪"
                }
                addView(body(detail, true))
                addView(bar(source.customers, maxCount, R.color.asa_accent))
            }
            container.addView(row)
        }
    }

    /**
     * The order list draws chart position i from raw[6 - i] and labels[6 - i], and the click
     * callback maps the tapped position back through order. total is clamped to 1 so the
     * percentage never divides by zero when there are no visits.
     */
    private fun renderWeekdays() {
        val raw = PerformanceEngine.weekdays(visits)
        val labels = listOf("ش", "ی", "د", "س", "چ", "پ", "ج")
        val order = listOf(6, 5, 4, 3, 2, 1, 0)
        val total = raw.sum().coerceAtLeast(1)

        binding.chartWeekdays.setData(
            labels = order.map { labels[it] },
            values = order.map { raw[it].toLong() },
            valueFormatter = { formatPersianNumber(it) }
        ) { index ->
            renderWeekdaysDetail(raw, total, order[index])
        }
        // Before any tap the detail uses the chart's selectedIndex; a negative value becomes
        // position 0, which is raw index 6.
        renderWeekdaysDetail(
            raw,
            total,
            order[binding.chartWeekdays.selectedIndex.coerceAtLeast(0)]
        )
    }

    /**
     * The share is integer percent, truncated: 7 of 30 visits gives 700 / 30 = 23.
     */
    private fun renderWeekdaysDetail(raw: IntArray, total: Int, original: Int) {
        binding.textChartWeekdaysDetail.text =
            "${PerformanceEngine.WEEKDAY_NAMES[original]}: ${formatPersianNumber(raw[original].toLong())} مراجعه (${formatPersianNumber(raw[original] * 100L / total)}٪)"
    }

    /**
     * Builds a full-width (-1 = MATCH_PARENT) outlined card with no elevation, and stacks the
     * given views in a padded vertical layout inside it.
     */
    private fun card(children: List<View>) = MaterialCardView(this).apply {
        radius = dp(16).toFloat()
        cardElevation = 0f
        strokeWidth = dp(1)
        strokeColor = ContextCompat.getColor(context, R.color.asa_border)
        setCardBackgroundColor(ContextCompat.getColor(context, R.color.asa_surface))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
        addView(vertical().apply {
            setPadding(dp(14), dp(12), dp(14), dp(12))
            children.forEach { addView(it) }
        })
    }

    private fun title(text: String, colorRes: Int) = TextView(this).apply {
        this.text = text
        textSize = 14f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(ContextCompat.getColor(context, colorRes))
    }

    /**
     * Secondary text is one size smaller and uses the secondary colour; both styles get 1.15 line
     * spacing and a small top padding.
     */
    private fun body(text: String, secondary: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = if (secondary) 13f else 14f
        setLineSpacing(0f, 1.15f)
        setTextColor(ContextCompat.getColor(context, if (secondary) R.color.asa_text_secondary else R.color.asa_text_primary))
        setPadding(0, dp(2), 0, 0)
    }

    /**
     * max is raised to at least 1 so an all-zero scale still gives the bar a valid range.
     */
    private fun bar(value: Int, max: Int, colorRes: Int) = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
        this.max = max.coerceAtLeast(1)
        progress = value
        progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
        progressBackgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.asa_border))
        layoutParams = LinearLayout.LayoutParams(-1, dp(6)).apply { topMargin = dp(6) }
    }

    private fun vertical() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun horizontal() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * Changes only the text and stroke colours; callers invoke it for each button, with at most
     * one button active.
     */
    private fun highlight(button: MaterialButton, active: Boolean) {
        button.setTextColor(ContextCompat.getColor(this, if (active) R.color.asa_accent else R.color.asa_text_primary))
        button.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(this, if (active) R.color.asa_accent else R.color.asa_border))
    }

    /**
     * Marks the active metric with the accent colour and medium weight; the others get the
     * secondary colour and regular weight.
     */
    private fun chip(textView: TextView, active: Boolean) {
        textView.setTextColor(ContextCompat.getColor(this, if (active) R.color.asa_accent else R.color.asa_text_secondary))
        textView.typeface = Typeface.create(if (active) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
    }

    /**
     * Formats the plain decimal string, including any minus sign, and converts its digits through
     * PersianDateUtils.
     */
    private fun formatPersianNumber(value: Long): String =
        PersianDateUtils.toPersianDigits(value.toString())

    /**
     * Locale.US fixes '.' as the decimal point before it is swapped for the Persian separator. For
     * example, 2,500,000 gives ۲٫۵م, and 3,000,000 gives ۳٫۰, whose trailing ٫۰ is removed to
     * leave ۳م; the billion branch keeps the trailing ٫۰. Thousands are truncated (1,999 gives
     * ۱هـ), and negative values fall through to plain digits.
     */
    private fun compactMoney(value: Long): String = when {
        value >= 1_000_000_000L -> "${PersianDateUtils.toPersianDigits(String.format(Locale.US, "%.1f", value / 1_000_000_000.0)).replace('.', '٫')} میلیارد"
        value >= 1_000_000L -> "${PersianDateUtils.toPersianDigits(String.format(Locale.US, "%.1f", value / 1_000_000.0)).replace('.', '٫').removeSuffix("٫۰")}م"
        value >= 1_000L -> "${PersianDateUtils.toPersianDigits((value / 1_000).toString())}هـ"
        else -> formatPersianNumber(value)
    }

    /**
     * Scales by screen density and truncates: 6 at density 2.75 is 16.5, giving 16 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

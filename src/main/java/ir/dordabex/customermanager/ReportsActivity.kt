/*
 * Builds a reports screen that narrows customers, vehicles and service records to a chosen date
 * window, draws count charts from them, and sums revenue from intakes on a finance tab. Four
 * LiveData observers each cache one list and call rebuildReports. The range spinner and date
 * pickers set rangeStart and rangeEnd through applyRange, which also ends in rebuildReports.
 * rebuildReports recomputes every chart from the cached lists using the half-open inRange test,
 * then calls rebuildFinanceReport, which reads the database in lifecycleScope. The range fields
 * are shared state read by every rebuild, so they must be set before rebuildReports runs.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityReportsBinding
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

class ReportsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReportsBinding
    private lateinit var viewModel: CustomerViewModel

    /**
     * Locale.US gives Latin digits with comma grouping whatever the device locale, so 1500000 is
     * shown as 1,500,000 before the currency word is appended.
     */
    private val nf = NumberFormat.getNumberInstance(Locale.US)

    // ── Date range ──────────────────────────────────────────────
    /** The finance tab's load in flight; a new range cancels it, so an older load never overwrites a newer one. */
    private var financeJob: kotlinx.coroutines.Job? = null
    /**
     * The pair 0 and Long.MAX_VALUE means no limit; rebuildReports compares against exactly these
     * two values to skip filtering vehicles and customers.
     */
    private var rangeStart: Long = 0L
    private var rangeEnd: Long = Long.MAX_VALUE
    /**
     * Zero means the user has not picked that bound yet. customTo is kept as an exclusive end, the
     * midnight after the chosen day.
     */
    private var customFrom: Long = 0L
    private var customTo: Long = 0L

    // ── Raw data from ViewModel ─────────────────────────────────
    private var allServiceRecords: List<ServiceRecord> = emptyList()
    /**
     * Each item's lastActivityDate decides whether the customer counts as active in the current
     * range.
     */
    private var allCustomerItems: List<CustomerListItem> = emptyList()
    private var allVehicles: List<Vehicle> = emptyList()
    private var allCustomers: List<Customer> = emptyList()

    /**
     * The index of each label is the position handled by applyRange, so the order must match its
     * branches; index 6 is the custom range.
     */
    private val rangeLabels = listOf(
        "همه (بدون محدودیت)", "امروز", "دیروز", "این هفته",
        "این ماه", "ماه گذشته", "بازه دلخواه"
    )

    companion object {
        // One day in milliseconds, added to or subtracted from local midnights to step between
        // days.
        private const val DAY_MS = 86_400_000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the entitlement check below fails, the activity closes before inflating views, so no
        // observers or listeners are registered.
        if (isFinishing) return
        if (!EntitlementManager.requireFeature(this, EntitlementManager.Feature.REPORTS)) {
            finish()
            return
        }
        binding = ActivityReportsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.reports)

        viewModel = ViewModelProvider(this)[CustomerViewModel::class.java]
        TopBar.install(this, "گزارش‌ها", true)

        setupTabs()
        setupRangeFilter()

        // Summary counts
        viewModel.customerCount.observe(this) { binding.textTotalCustomers.text = (it ?: 0).toString() }
        viewModel.vehicleCount.observe(this) { binding.textTotalVehicles.text = (it ?: 0).toString() }
        viewModel.serviceCount.observe(this) { binding.textTotalServices.text = (it ?: 0).toString() }

        // Raw data → rebuild reports whenever anything changes
        viewModel.customerListItems.observe(this) { list ->
            allCustomerItems = list
            rebuildReports()
        }
        viewModel.allVehicles.observe(this) { list ->
            allVehicles = list
            rebuildReports()
        }
        viewModel.allServiceRecords.observe(this) { list ->
            allServiceRecords = list
            rebuildReports()
        }
        viewModel.allCustomers.observe(this) { list ->
            allCustomers = list
            rebuildReports()
        }
    }

    // ── Range filter ────────────────────────────────────────────
    private fun setupRangeFilter() {
        binding.spinnerDateRange.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, rangeLabels
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        binding.spinnerDateRange.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                // The From and To buttons are only visible for the custom range.
                binding.layoutCustomRange.visibility =
                    if (pos == 6) android.view.View.VISIBLE else android.view.View.GONE
                applyRange(pos)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        binding.buttonPerformance.setOnClickListener {
            startActivity(Intent(this, PerformanceActivity::class.java))
        }
        binding.buttonCustomerInsights.setOnClickListener {
            startActivity(Intent(this, CustomerInsightsActivity::class.java))
        }

        binding.buttonFromDate.setOnClickListener {
            // The picker opens on the previous choice, or on today if none was made. The result is
            // moved to local midnight, so the whole chosen day is included.
            PersianDatePickerHelper.show(
                this,
                if (customFrom > 0) customFrom else System.currentTimeMillis()
            ) { ts ->
                customFrom = startOfDay(ts)
                binding.buttonFromDate.text = "از: " + PersianDateUtils.format(customFrom)
                applyRange(6)
            }
        }
        binding.buttonToDate.setOnClickListener {
            PersianDatePickerHelper.show(
                this,
                if (customTo > 0) customTo else System.currentTimeMillis()
            ) { ts ->
                customTo = startOfDay(ts) + DAY_MS
                binding.buttonToDate.text = "تا: " + PersianDateUtils.format(ts)
                applyRange(6)
            }
        }
    }

    /**
     * Each branch sets a [start, end) window from local midnights. Most branches end at
     * tomorrowStart, so today is included. Position 0 clears both bounds, and position 6 uses the
     * custom picks.
     */
    private fun applyRange(position: Int) {
        val now = Calendar.getInstance()
        val todayStart = startOfDay(now.timeInMillis)
        val tomorrowStart = todayStart + DAY_MS
        when (position) {
            0 -> { rangeStart = 0L; rangeEnd = Long.MAX_VALUE }
            1 -> { rangeStart = todayStart; rangeEnd = tomorrowStart }
            2 -> { rangeStart = todayStart - DAY_MS; rangeEnd = todayStart }
            3 -> {
                // This Jalali week (Saturday-based)
                val greg = Calendar.getInstance().apply { timeInMillis = todayStart }
                // Calendar numbers Sunday as 1 and Saturday as 7, so modulo 7 gives days since
                // Saturday. Saturday gives 0, Sunday 1, and Friday 6, so a Friday steps back six
                // days.
                val dowToSat = greg.get(Calendar.DAY_OF_WEEK) % 7
                greg.add(Calendar.DAY_OF_YEAR, -dowToSat)
                rangeStart = greg.timeInMillis
                rangeEnd = tomorrowStart
            }
            4 -> {
                // Current Jalali month
                val j = PersianDateUtils.gregorianToJalali(
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH) + 1,
                    now.get(Calendar.DAY_OF_MONTH)
                )
                rangeStart = jalaliMonthStart(j.year, j.month)
                rangeEnd = tomorrowStart
            }
            5 -> {
                // Previous Jalali month
                val j = PersianDateUtils.gregorianToJalali(
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH) + 1,
                    now.get(Calendar.DAY_OF_MONTH)
                )
                // Month 1 wraps to month 12 of the previous year. Otherwise only the month
                // decreases.
                val pm = if (j.month == 1) 12 else j.month - 1
                val py = if (j.month == 1) j.year - 1 else j.year
                rangeStart = jalaliMonthStart(py, pm)
                // The end is the first day of the current month. Because the end is exclusive, the
                // last included day is the final day of the previous month.
                rangeEnd = jalaliMonthStart(j.year, j.month)
            }
            6 -> {
                // A custom bound that was never picked leaves that side open.
                rangeStart = if (customFrom > 0) customFrom else 0L
                rangeEnd = if (customTo > 0) customTo else Long.MAX_VALUE
            }
        }
        // Subtracting DAY_MS turns the exclusive end midnight back into the last included day. An
        // end of 00:00 on the 11th is shown as the 10th.
        binding.textRangeSummary.text = when {
            position == 0 -> "نمایش کل اطلاعات ثبت‌شده"
            rangeEnd == Long.MAX_VALUE -> "از ${PersianDateUtils.format(rangeStart)} تا کنون"
            rangeStart == 0L -> "تا ${PersianDateUtils.format(rangeEnd - DAY_MS)}"
            else -> "از ${PersianDateUtils.format(rangeStart)} تا ${PersianDateUtils.format(rangeEnd - DAY_MS)}"
        }
        rebuildReports()
    }

    // First day of a Jalali month as a Gregorian timestamp (local time)
    private fun jalaliMonthStart(jYear: Int, jMonth: Int): Long {
        // The Jalali first day is converted to a Gregorian date, then to local midnight of that
        // date.
        val (gy, gm, gd) = PersianDateUtils.jalaliToGregorian(jYear, jMonth, 1)
        val c = Calendar.getInstance()
        // Calendar months are zero-based, hence gm - 1. Milliseconds are cleared separately
        // because this set call leaves them unchanged.
        c.set(gy, gm - 1, gd, 0, 0, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /**
     * Returns local midnight in the default time zone for the day containing ts.
     */
    private fun startOfDay(ts: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = ts
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    // ── Report rebuild (range-aware) ────────────────────────────
    private fun rebuildReports() {
        // Active vs inactive customers
        val activeCount = allCustomerItems.count { inRange(it.lastActivityDate) }
        // A customer is active when lastActivityDate falls in the range, and every other customer
        // is inactive. The two counts always add up to the list size.
        binding.textActiveCustomers.text = activeCount.toString()
        binding.textInactiveCustomers.text = (allCustomerItems.size - activeCount).toString()

        // Top services — from service records inside the range
        val serviceTypeCounts = allServiceRecords
            .filter { inRange(it.serviceDate) }
            .flatMap { it.serviceType.split("، ").map { s -> s.trim() } }
            .filter { it.isNotEmpty() }
            .groupingBy { it }
            .eachCount()
            .toList()
            .sortedByDescending { it.second }

        // Service types come from records dated in range. Each serviceType string is split on the
        // separator, trimmed, and empty parts are dropped. A record listing two types adds one to
        // each, and the list is sorted by count, highest first.
        binding.chartServices.setData(
            serviceTypeCounts, color(R.color.asa_accent), color(R.color.asa_text_primary),
            color(R.color.asa_text_secondary)
        )

        // Top vehicle models — vehicles with service records in range
        val rangeVehicleIds = allServiceRecords
            .filter { inRange(it.serviceDate) }
            .map { it.vehicleId }.toSet()
        // With no limit, every vehicle counts even if it has no service record. Otherwise only
        // vehicles with a service record in range count, each vehicle once. Three vehicles of one
        // model, two of them serviced in range, give that model 2.
        val rangeVehicles = if (rangeStart == 0L && rangeEnd == Long.MAX_VALUE) allVehicles
            else allVehicles.filter { it.id in rangeVehicleIds }
        // Vehicles with an empty model are left out of the chart.
        val modelCounts = rangeVehicles
            .filter { it.model.isNotEmpty() }
            .groupingBy { it.model }
            .eachCount()
            .toList()
            .sortedByDescending { it.second }

        binding.chartVehicles.setData(
            modelCounts, color(R.color.asa_blue), color(R.color.asa_text_primary),
            color(R.color.asa_text_secondary)
        )

        // Province / city distribution — customers with activity in range
        val rangeCustomerIds = allCustomerItems
            .filter { inRange(it.lastActivityDate) }
            .map { it.customer.id }.toSet()
        // Same rule as for vehicles, but keyed by customer id and decided by lastActivityDate.
        val rangeCustomers = if (rangeStart == 0L && rangeEnd == Long.MAX_VALUE) allCustomers
            else allCustomers.filter { it.id in rangeCustomerIds }

        // Customers with an empty province are dropped. Counts are grouped by the exact province
        // string, so spelling differences form separate bars.
        val provinceCounts = rangeCustomers
            .filter { it.addressProvince.isNotEmpty() }
            .groupingBy { it.addressProvince }
            .eachCount()
            .toList()
            .sortedByDescending { it.second }
        binding.chartProvince.setData(
            provinceCounts, color(R.color.asa_text_primary),
            color(R.color.asa_text_secondary), "مشتری"
        )

        // Cities are counted the same way, independently of provinces.
        val cityCounts = rangeCustomers
            .filter { it.addressCity.isNotEmpty() }
            .groupingBy { it.addressCity }
            .eachCount()
            .toList()
            .sortedByDescending { it.second }
        binding.chartCity.setData(
            cityCounts, color(R.color.asa_text_primary),
            color(R.color.asa_text_secondary), "مشتری"
        )

        // Called last. The finance totals update asynchronously after the charts above are already
        // drawn.
        rebuildFinanceReport()
    }

    private fun setupTabs() {
        // The statistics tab is shown first; both tabs only toggle visibility and never reload
        // data.
        showStatistics(true)
        binding.tabStatistics.setOnClickListener { showStatistics(true) }
        binding.tabFinance.setOnClickListener { showStatistics(false) }
        findViewById<View>(R.id.buttonFinanceReport).setOnClickListener {
            startActivity(Intent(this, FinanceReportActivity::class.java))
        }
        UiAnimations.applyPressAnimation(binding.tabStatistics)
        UiAnimations.applyPressAnimation(binding.tabFinance)
    }

    private fun showStatistics(show: Boolean) {
        binding.layoutStatsContent.visibility = if (show) View.VISIBLE else View.GONE
        binding.layoutFinanceContent.visibility = if (show) View.GONE else View.VISIBLE
        // The inactive tab is dimmed to 0.55 alpha so the selected tab stands out.
        binding.tabStatistics.alpha = if (show) 1f else 0.55f
        binding.tabFinance.alpha = if (show) 0.55f else 1f
    }

    private fun color(id: Int) = ContextCompat.getColor(this, id)

    private fun rebuildFinanceReport() {
        // Cancelling first means rapid range changes leave only the newest load running to
        // completion.
        financeJob?.cancel()
        financeJob = lifecycleScope.launch {
            val db = AppDatabase.getInstance(application)
            val from = if (rangeStart == 0L) 0L else rangeStart
            // An open end is replaced by the current time plus one millisecond, so the query gets
            // a finite bound that still includes now.
            val to = if (rangeEnd == Long.MAX_VALUE) System.currentTimeMillis() + 1 else rangeEnd
            val intakes = db.intakeDao().getDeliveredBetween(from, to)

            var labor = 0L
            var parts = 0L
            var extra = 0L
            val repairDao = db.repairWorkDao()
            for (intake in intakes) {
                // Labor is the sum of the intake's operations' labor costs plus the intake's own
                // laborCost. Parts multiply unitPrice by quantity and convert to Long per part, so
                // two parts at 150000 add 300000. Extra costs are summed as stored.
                labor += repairDao.getOperationsSync(intake.id).sumOf { it.laborCost } + intake.laborCost
                parts += repairDao.getPartsSync(intake.id).sumOf { (it.unitPrice * it.quantity).toLong() }
                extra += repairDao.getExtraCostsSync(intake.id).sumOf { it.amount }
            }
            val totalRevenue = labor + parts + extra
            val count = intakes.size

            binding.textFinTotalReceived.text = "${nf.format(totalRevenue)} تومان"
            binding.textFinReceivedWords.text = AmountInWords.toPersianWords(totalRevenue)

            binding.textFinLabor.text = "درآمد اجرت خدمات: ${nf.format(labor)} تومان"
            binding.textFinPartsRevenue.text = "مبلغ قطعات دریافتی از مشتری: ${nf.format(parts)} تومان"
            binding.textFinExtra.text = "هزینه‌های جانبی: ${nf.format(extra)} تومان"
            binding.textFinNetNote.text =
                "توجه: «مبلغ قطعات» آنچه از مشتری دریافت شده است، نه سود تعمیرگاه. " +
                "چون قیمت خرید قطعه در برنامه ثبت نمی‌شود، سود قطعه محاسبه نمی‌شود. " +
                "درآمد قابل اتکای تعمیرگاه همان «اجرت خدمات» است."

            binding.textFinInvoiceCount.text = PersianDateUtils.toPersianDigits(count.toString())
            // The average uses integer division. 1000 spread over 3 intakes shows 333, and zero
            // intakes show 0 instead of dividing.
            binding.textFinAverage.text = nf.format(if (count > 0) totalRevenue / count else 0L)

            // Only positive categories become bars, and the totals are narrowed to Int for the
            // chart.
            val breakdown = listOfNotNull(
                if (labor > 0) "اجرت خدمات" to labor.toInt() else null,
                if (parts > 0) "قطعات" to parts.toInt() else null,
                if (extra > 0) "هزینه‌های جانبی" to extra.toInt() else null
            )
            binding.chartFinanceBreakdown.setData(
                breakdown, color(R.color.asa_text_primary),
                color(R.color.asa_text_secondary), "تومان"
            )
            // The no-data note depends only on the intake count, not on whether the totals are
            // zero.
            binding.textFinNoData.visibility = if (count == 0) View.VISIBLE else View.GONE
        }
    }

    // Half-open range: [rangeStart, rangeEnd)
    private fun inRange(ts: Long): Boolean = ts in rangeStart until rangeEnd
}

/*
 * Shows the owner's revenue for today, the current week and the current month, the visit counts
 * for the week and month, and a breakdown of this month's invoices. onCreate closes the screen
 * unless the REPORTS feature is allowed, and only then inflates the layout and calls load. load
 * runs build on the IO dispatcher and passes the finished Report to render on the main thread.
 * build turns service records and intake invoices into visits through PerformanceEngine, then
 * sorts them into buckets by comparing day, week and month keys against a single captured
 * timestamp. render only sets text and visibility.
 */
package ir.dordabex.customermanager

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityFinanceReportBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * گزارش مالی (مالک): درآمد امروز، این هفته و این ماه، تعداد مراجعه‌ها و تفکیک درآمد ماه.
 *
 * Revenue is counted per visit, as in [PerformanceActivity]: the invoice total of a converted
 * intake, else the amount recorded on the service record. Only invoices have a breakdown.
 */
class FinanceReportActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after the feature check passes, so load and render never see it
     * uninitialised.
     */
    private lateinit var binding: ActivityFinanceReportBinding

    /** هفته از شنبه و ماه شمسی، به وقت دستگاه. */
    private data class Report(
        val today: Long,
        val week: Long,
        val month: Long,
        val visitsWeek: Int,
        val visitsMonth: Int,
        val monthInvoices: List<InvoiceCalculator.Totals>,
        val hasData: Boolean,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Stops early when the activity is already finishing, so nothing is inflated or loaded.
         */
        if (isFinishing) return
        /**
         * Without the REPORTS feature the screen closes before binding is set and before load is
         * called.
         */
        if (!EntitlementManager.requireFeature(this, EntitlementManager.Feature.REPORTS)) {
            finish(); return
        }
        binding = ActivityFinanceReportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "گزارش مالی", true)
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            // The clock is read once, so today, week and month are all measured from the same
            // instant. The database work runs on IO, and render runs back on the launching
            // dispatcher, which is the main thread for lifecycleScope.
            val report = withContext(Dispatchers.IO) { build(System.currentTimeMillis()) }
            render(report)
        }
    }

    private suspend fun build(now: Long): Report {
        val dao = AppDatabase.getInstance(application).insightsDao()
        val invoices = AiQueryDataLoader.intakeInvoices(dao)
        val records = dao.perfRecords()
        // Maps each vehicle id to the id of the customer who owns it, for grouping visits in
        // buildVisits.
        val owner = dao.vehicles().associate { it.id to it.customerId }
        // Only each invoice's afterDiscount total is passed on. The map keeps the same keys as
        // invoices, which are looked up by service record id below.
        val visits = PerformanceEngine.buildVisits(records, owner, invoices.mapValues { it.value.afterDiscount })

        // A visit falls in a bucket when its key equals the key of now. For example, a visit from
        // earlier this week but last month counts toward the week and not toward the month.
        val today = PerformanceEngine.localDay(now)
        val week = PerformanceEngine.periodKey(now, PerformanceEngine.Period.WEEK)
        val month = PerformanceEngine.periodKey(now, PerformanceEngine.Period.MONTH)
        val todayVisits = visits.filter { PerformanceEngine.localDay(it.time) == today }
        val weekVisits = visits.filter { PerformanceEngine.periodKey(it.time, PerformanceEngine.Period.WEEK) == week }
        val monthVisits = visits.filter { PerformanceEngine.periodKey(it.time, PerformanceEngine.Period.MONTH) == month }
        // Each invoice is dated by its own service record, like the visits.
        val monthInvoices = records
            .filter { it.serviceDate > 0 && PerformanceEngine.periodKey(it.serviceDate, PerformanceEngine.Period.MONTH) == month }
            .mapNotNull { invoices[it.id] }

        // hasData is true when any visit exists at all, not only this month. So the no-data note
        // hides even when every sum here is zero.
        return Report(
            today = todayVisits.sumOf { it.amount },
            week = weekVisits.sumOf { it.amount },
            month = monthVisits.sumOf { it.amount },
            visitsWeek = weekVisits.size,
            visitsMonth = monthVisits.size,
            monthInvoices = monthInvoices,
            hasData = visits.isNotEmpty(),
        )
    }

    private fun render(r: Report) {
        // The note shows only when there are no visits at all. The figures below are still
        // written, as zeros.
        binding.textNoData.visibility = if (r.hasData) View.GONE else View.VISIBLE
        binding.textRevenueToday.text = "امروز: ${PerformanceEngine.money(r.today)} تومان"
        binding.textRevenueWeek.text = "این هفته: ${PerformanceEngine.money(r.week)} تومان"
        binding.textRevenueMonth.text = "این ماه: ${PerformanceEngine.money(r.month)} تومان"
        binding.textCountWeek.text = "مراجعه‌های این هفته: ${PerformanceEngine.fa(r.visitsWeek)}"
        binding.textCountMonth.text = "مراجعه‌های این ماه: ${PerformanceEngine.fa(r.visitsMonth)}"

        // تفکیک فقط از فاکتورهای این ماه می‌آید.
        val inv = r.monthInvoices
        // Visits recorded without an invoice add to the month's revenue but to none of these four
        // lines. The breakdown therefore need not add up to the month total.
        binding.textBreakdownOperations.text = "اجرت عملیات: ${PerformanceEngine.money(inv.sumOf { it.operations })} تومان"
        binding.textBreakdownParts.text = "قطعات: ${PerformanceEngine.money(inv.sumOf { it.parts })} تومان"
        binding.textBreakdownLabor.text = "اجرت کلی پذیرش: ${PerformanceEngine.money(inv.sumOf { it.labor })} تومان"
        binding.textBreakdownExtra.text = "هزینه‌های جانبی: ${PerformanceEngine.money(inv.sumOf { it.extras })} تومان"
    }
}

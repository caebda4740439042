/*
 * Loads customers, vehicles, service records and per-intake invoice totals on the IO dispatcher
 * and hands them to CustomerInsightsEngine and ReminderEffectiveness. The results are kept in
 * fields, so switching tabs never reloads anything. load() fills those fields once, sets loaded,
 * then calls updateSectionButtons() and render(). render() picks the list and note for the current
 * section, rebuilds the model chips and passes mapped Row values to InsightAdapter. Tab taps go
 * through select(), which clears the model filter. Chip taps set modelFilter and call render()
 * directly.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import ir.dordabex.customermanager.databinding.ActivityCustomerInsightsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Customer insights built from saved records: late customers, valuable
 * customers, loyal single-vehicle customers and reminder effectiveness.
 * Requires Feature.REPORTS. Tapping a row opens the customer. Heavy work
 * runs off the main thread.
 */
class CustomerInsightsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCustomerInsightsBinding
    /**
     * Created with the activity and reused by every render(); submit() replaces its whole row
     * list.
     */
    private val adapter = InsightAdapter()

    private enum class Section { LATE, VALUABLE, LOYAL, EFFECTIVENESS }

    /**
     * Starts on LATE and is not written to savedInstanceState, so a recreated activity always
     * opens on LATE.
     */
    private var section = Section.LATE
    /**
     * Null means every model; it is only applied in the LOYAL section and is cleared by select().
     */
    private var modelFilter: String? = null

    /**
     * Engine results cached by load(); they stay empty until the first load finishes.
     */
    private var late: List<CustomerInsightsEngine.CustomerStats> = emptyList()
    private var valuable: List<CustomerInsightsEngine.CustomerStats> = emptyList()
    private var loyal: List<CustomerInsightsEngine.CustomerStats> = emptyList()
    /**
     * Stays null when the engine returns no share, and the VALUABLE note then falls back to a
     * plain ordering sentence.
     */
    private var topShare: Int? = null
    private var effectiveness: ReminderEffectiveness.Result? = null
    /**
     * Gates render() and the counts in the tab labels; a tab tap during loading only changes
     * colours.
     */
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before the entitlement check and layout inflation, leaving binding
        // uninitialised.
        if (isFinishing) return
        // When the feature is missing, the activity closes before binding exists, so load() never
        // runs.
        if (!EntitlementManager.requireFeature(this, EntitlementManager.Feature.REPORTS)) {
            finish(); return
        }
        binding = ActivityCustomerInsightsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "شناخت مشتریان", true)
        title = "شناخت مشتریان"

        binding.recyclerInsights.layoutManager = LinearLayoutManager(this)
        binding.recyclerInsights.adapter = adapter
        binding.buttonSectionLate.setOnClickListener { select(Section.LATE) }
        binding.buttonSectionValuable.setOnClickListener { select(Section.VALUABLE) }
        binding.buttonSectionLoyal.setOnClickListener { select(Section.LOYAL) }

        // Fourth section tab, appended to the same row as the three layout
        // tabs; updateSectionButtons() finds it there as child 3.
        val effectivenessButton = MaterialButton(this).apply {
            text = "اثر یادآوری"
            textSize = 12f
            // Width 0 with weight 1 lets the parent LinearLayout size this tab by weight; dp
            // values are turned into pixels through density, e.g. 4dp at density 2.75 gives 11px.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            ).apply { marginStart = (4 * resources.displayMetrics.density).toInt() }
            setBackgroundColor(Color.TRANSPARENT)
            strokeWidth = (1 * resources.displayMetrics.density).toInt()
            strokeColor = ColorStateList.valueOf(ContextCompat.getColor(
                this@CustomerInsightsActivity, R.color.asa_border))
            cornerRadius = (18 * resources.displayMetrics.density).toInt()
            setTextColor(ContextCompat.getColor(
                this@CustomerInsightsActivity, R.color.asa_text_primary))
            setOnClickListener { select(Section.EFFECTIVENESS) }
        }
        (binding.buttonSectionLoyal.parent as LinearLayout).addView(effectivenessButton)

        // Runs before loading, so labels show bare names; child 3 already exists because addView
        // ran just above.
        updateSectionButtons()
        load()
    }

    private fun load() {
        binding.progressInsights.visibility = View.VISIBLE
        // lifecycleScope cancels this work when the activity is destroyed, and it resumes on the
        // main thread, so the engine calls and view updates after each withContext run there.
        lifecycleScope.launch {
            val stats = withContext(Dispatchers.IO) { computeStats() }
            late = CustomerInsightsEngine.late(stats)
            valuable = CustomerInsightsEngine.valuable(stats)
            loyal = CustomerInsightsEngine.loyalSingleVehicle(stats)
            topShare = CustomerInsightsEngine.topFifthShare(stats)
            // A second IO hop after the stats step; the two database passes run one after the
            // other, not in parallel.
            effectiveness = withContext(Dispatchers.IO) {
                ReminderEffectiveness.compute(this@CustomerInsightsActivity)
            }
            // Set before updateSectionButtons() so the labels gain their counts, and before
            // render() so it no longer returns early.
            loaded = true
            binding.progressInsights.visibility = View.GONE
            updateSectionButtons()
            render()
        }
    }

    /**
     * Builds three maps of per-intake sums, turns each converted intake into an after-discount
     * total keyed by its service record id, then passes everything with the current time to the
     * engine.
     */
    private suspend fun computeStats(): List<CustomerInsightsEngine.CustomerStats> {
        val dao = AppDatabase.getInstance(application).insightsDao()

        // Maps intakeId to total; if two rows share an intakeId, the later row overwrites the
        // earlier one.
        fun sums(rows: List<IntakeSumRow>): Map<Long, Long> {
            val m = LinkedHashMap<Long, Long>()
            for (r in rows) m[r.intakeId] = r.total
            return m
        }
        val labor = sums(dao.operationSums())
        val partsMap = sums(dao.partSums())
        val extras = sums(dao.extraSums())

        val grandByService = LinkedHashMap<Long, Long>()
        for (it in dao.convertedIntakes()) {
            val sid = it.convertedServiceRecordId
            // Missing sums default to 0, so an intake with no part rows is priced with parts = 0.
            val g = InvoiceCalculator.compute(
                labor[it.id] ?: 0L,
                partsMap[it.id] ?: 0L,
                extras[it.id] ?: 0L,
                it.laborCost,
                DiscountType.from(it.discountType),
                it.discountValue,
            ).afterDiscount
            // If two intakes point at the same service record, the later one's total replaces the
            // earlier one.
            grandByService[sid] = g
        }

        val customers = dao.customers()
        val vehicles = dao.vehicles()
        val records = dao.records()
        // One clock reading is passed in, so every day count in the stats comes from the same
        // moment.
        return CustomerInsightsEngine.stats(
            customers, vehicles, records, grandByService, System.currentTimeMillis()
        )
    }

    /**
     * Switching tabs drops any model filter, so a chip chosen in LOYAL is gone after leaving and
     * returning.
     */
    private fun select(s: Section) {
        section = s
        modelFilter = null
        updateSectionButtons()
        render()
    }

    /**
     * Example: with three late customers after loading, the label is the base text plus the
     * Persian digit for 3 in parentheses; before loading it is the base text alone.
     */
    private fun sectionLabel(base: String, count: Int): String =
        if (loaded) "$base (${fa(count.toLong())})" else base

    private fun updateSectionButtons() {
        binding.buttonSectionLate.text = sectionLabel("دیر کرده", late.size)
        binding.buttonSectionValuable.text = sectionLabel("ارزشمند", valuable.size)
        binding.buttonSectionLoyal.text = sectionLabel("وفادار", loyal.size)
        val tabRow = binding.buttonSectionLoyal.parent as LinearLayout
        // MaterialButton is a TextView; if the row has no fourth child, or it is another view
        // type, the cast gives null and both updates to it are skipped.
        val effectivenessButton = tabRow.getChildAt(3) as? TextView
        // Falls back to 0 while effectiveness is null.
        effectivenessButton?.text = sectionLabel("اثر یادآوری", effectiveness?.sent ?: 0)
        val active = androidx.core.content.ContextCompat.getColor(this, R.color.asa_accent)
        val idle = androidx.core.content.ContextCompat.getColor(this, R.color.asa_text_primary)
        binding.buttonSectionLate.setTextColor(if (section == Section.LATE) active else idle)
        binding.buttonSectionValuable.setTextColor(if (section == Section.VALUABLE) active else idle)
        binding.buttonSectionLoyal.setTextColor(if (section == Section.LOYAL) active else idle)
        effectivenessButton?.setTextColor(
            if (section == Section.EFFECTIVENESS) active else idle
        )
    }

    private fun render() {
        // Guards against tab taps before load() has filled the lists.
        if (!loaded) return
        val note: String
        val emptyText: String
        val all: List<CustomerInsightsEngine.CustomerStats>
        when (section) {
            Section.LATE -> {
                all = late
                note = "مشتریانی که بیش از دو برابر فاصله معمولشان نیامده‌اند؛ باارزش‌ترین‌ها اول."
                emptyText = "مشتری دیرکرده‌ای نیست.\nاین فهرست فقط مشتریانی را می‌سنجد که حداقل سه مراجعه دارند."
            }
            Section.VALUABLE -> {
                all = valuable
                // For example, a topShare of 64 puts the Persian digits for 64 into the percentage
                // sentence.
                note = topShare?.let { "۲۰٪ اول مشتریان ${fa(it.toLong())}٪ درآمد را ساخته‌اند." }
                    ?: "مشتریان به ترتیب مجموع خرید."
                emptyText = "هنوز مبلغی برای مشتریان ثبت نشده است."
            }
            Section.LOYAL -> {
                // Keeps only customers whose models list contains the chosen model; with no
                // filter, the full loyal list is used.
                all = modelFilter?.let { m -> loyal.filter { m in it.models } } ?: loyal
                note = "مشتریانی که مرتب می‌آیند ولی فقط یک خودرو برایشان ثبت شده است."
                emptyText = "مشتری وفاداری با یک خودرو پیدا نشد.\n(حداقل ۴ مراجعه، آخرینش در یک سال اخیر)"
            }
            Section.EFFECTIVENESS -> {
                // Shows a summary note instead of a customer list.
                all = emptyList()
                val result = effectiveness
                note = when {
                    // A missing result and a zero sent count show the same "nothing sent yet"
                    // note.
                    result == null || result.sent == 0 ->
                        "هنوز هیچ یادآوری‌ای ارسال نشده است."
                    else -> buildString {
                        append("از تاریخ فعال‌سازی: ${fa(result.sent.toLong())} یادآوری ارسال شد، ").append(
                            "${fa(result.returned.toLong())} مشتری برگشتند."
                        )
                        // When percentage is null, the minimum-count hint is appended instead of a
                        // rate.
                        result.percentage?.let { p ->
                            append("\n\n").append("نرخ بازگشت: ${fa(p.toLong())}٪")
                        } ?: append("\n\n").append(
                            "(حداقل ${fa(10L)} یادآوری برای نمایش درصد لازم است)"
                        )
                    }
                }
                emptyText = ""
            }
        }
        binding.textSectionNote.text = note
        // Called on every render so chip highlighting follows the current modelFilter.
        buildModelFilter()

        // evidence() reads the current section, so the same customer gets different text in each
        // tab.
        val rows = all.map { s ->
            Row(s.customerId, s.name, s.phone, evidence(s))
        }
        adapter.submit(rows)
        binding.textInsightsEmpty.text = emptyText
        // In EFFECTIVENESS both the list and the empty text are hidden, leaving only the note.
        val showRecycler = section != Section.EFFECTIVENESS
        binding.recyclerInsights.visibility = if (showRecycler) View.VISIBLE else View.GONE
        binding.textInsightsEmpty.visibility =
            if (showRecycler && rows.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Clears and recreates all chips each time; chips are never updated in place.
     */
    private fun buildModelFilter() {
        val row = binding.containerModelFilter
        row.removeAllViews()
        val models = if (section == Section.LOYAL)
            // Draws on the unfiltered loyal list, so the other model chips stay available after
            // one is chosen.
            loyal.flatMap { it.models }.distinct().sorted() else emptyList()
        binding.scrollModelFilter.visibility =
            if (models.size >= 2) View.VISIBLE else View.GONE
        // With fewer than two models the chip row is hidden, e.g. when every loyal customer has
        // the same model.
        if (models.size < 2) return
        (listOf<String?>(null) + models).forEach { m ->
            val chip = TextView(this).apply {
                // The leading null entry is the "all" chip; tapping it sets modelFilter back to
                // null.
                text = m ?: "همه"
                textSize = 12f
                setPadding(28, 12, 28, 12)
                background = androidx.core.content.ContextCompat
                    .getDrawable(context, R.drawable.bg_status_chip)
                setTextColor(androidx.core.content.ContextCompat.getColor(
                    context, if (m == modelFilter) R.color.asa_accent
                    else R.color.asa_text_secondary))
                // Calls render() instead of select(), so the section and the chosen filter are
                // kept and the rebuilt chips move the highlight.
                setOnClickListener { modelFilter = m; render() }
            }
            row.addView(chip, ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = 12 })
        }
    }

    /**
     * Builds the second line of a row from the stats that matter to the current section;
     * EFFECTIVENESS never has rows.
     */
    private fun evidence(s: CustomerInsightsEngine.CustomerStats): String {
        return when (section) {
            Section.LATE -> {
                // A null usual interval is shown as 0 days.
                val typical = fa((s.usualIntervalDays ?: 0L))
                val since = fa(s.daysSinceLast.toLong())
                // The spend suffix appears only when the customer has a positive total.
                val spent = if (s.totalSpent > 0) " — مجموع ${money(s.totalSpent)} تومان" else ""
                "معمولاً هر $typical روز — الان $since روز$spent"
            }
            Section.VALUABLE -> {
                "${fa(s.visits.toLong())} مراجعه · مجموع ${money(s.totalSpent)} · " +
                    "میانگین ${money(s.averagePerVisit)} تومان"
            }
            // Shows the customer's first model, or nothing when the models list is empty.
            Section.LOYAL -> {
                "${s.models.firstOrNull() ?: ""} · ${fa(s.visits.toLong())} مراجعه · " +
                    "آخرین: ${fa(s.daysSinceLast.toLong())} روز پیش"
            }
            Section.EFFECTIVENESS -> ""
        }
    }

    private fun fa(n: Long): String = PersianDateUtils.toPersianDigits(n.toString())

    private fun money(n: Long): String {
        // Groups digits with US commas, converts them to Persian digits, then swaps each comma for
        // the Arabic thousands separator, e.g. 1234567 becomes 1٬234٬567 in Persian digits.
        val s = java.text.NumberFormat.getNumberInstance(java.util.Locale.US).format(n)
        return PersianDateUtils.toPersianDigits(s).replace(',', '٬')
    }

    private data class Row(val customerId: Long, val name: String, val phone: String, val evidence: String)

    private inner class InsightAdapter : RecyclerView.Adapter<InsightAdapter.VH>() {
        private var rows: List<Row> = emptyList()
        /**
         * notifyDataSetChanged rebinds every visible row, which fits because each render replaces
         * the whole list.
         */
        fun submit(list: List<Row>) { rows = list; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_insight_customer, parent, false))

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val row = rows[position]
            h.name.text = row.name
            h.evidence.text = row.evidence
            // Listeners are set on every bind so a recycled holder always acts on the row it
            // currently shows.
            h.itemView.setOnClickListener {
                startActivity(Intent(this@CustomerInsightsActivity, CustomerDetailActivity::class.java)
                    .putExtra("customer_id", row.customerId))
            }
            h.call.setOnClickListener {
                // ACTION_DIAL opens the dialer with the number filled in but places no call;
                // ACTION_SENDTO with smsto opens a messaging app.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${row.phone}")))
            }
            h.sms.setOnClickListener {
                startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${row.phone}")))
            }
        }

        /**
         * Looks up the four views once per holder rather than on every bind.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.textInsightName)
            val evidence: TextView = v.findViewById(R.id.textInsightEvidence)
            val call: TextView = v.findViewById(R.id.buttonInsightCall)
            val sms: TextView = v.findViewById(R.id.buttonInsightSms)
        }
    }
}

/*
 * Loads one archived intake by id from the app database, along with its customer, vehicle, repair
 * operations, parts, extra costs, photos and warning acknowledgements, then builds the screen in
 * code inside render. render turns each block into a titled list of text lines and adds a header
 * and body TextView pair for each into layoutSections, then adds acknowledgement blocks and photo
 * rows that open PhotoViewerActivity. The showMoney flag is worked out once from the user's role.
 * It controls labour amounts, part totals, extra costs, the totals section, the invoice button and
 * reopen. The invoice button calls generateOrViewPdf, which either opens the saved PDF or builds a
 * new one off the main thread, saves the path and invoice number back to the intake, and replaces
 * the intake field so a later tap reuses the file.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityIntakeHistoryDetailBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Read-only detail screen for an archived intake: customer, vehicle,
 * complaints, services, repair operations, parts, extra costs, warning
 * acknowledgements and photos. Allows viewing the invoice PDF, or
 * generating one when none exists yet.
 */
class IntakeHistoryDetailActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any other member reads it.
     */
    private lateinit var binding: ActivityIntakeHistoryDetailBinding
    /**
     * Filled by the load coroutine and stays null when the lookup finds nothing; render then
     * leaves out the matching info lines.
     */
    private var customer: Customer? = null
    private var vehicle: Vehicle? = null
    /**
     * Null until loading finishes. After a PDF is built it is replaced by a copy that holds the
     * new path, and the invoice button reads this field first.
     */
    var intake: Intake? = null
    /**
     * Empty until loaded. render reads this field, not a parameter, so it must be set before
     * render runs.
     */
    private var acks: List<WarningAck> = emptyList()

    // Limited users are read-only: hide money blocks and the invoice-PDF
    // actions on this screen.
    private val showMoney by lazy { FinancePolicy.showMoney(RoleGuard.isLimited(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIntakeHistoryDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "جزئیات پذیرش", true)

        // 0L is the default when the extra is missing, so a missing id gets the same not-found
        // toast and finish as an unknown one.
        val intakeId = intent.getLongExtra("intake_id", 0L)
        if (intakeId == 0L) {
            Toast.makeText(this, "پذیرش یافت نشد", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // The lookups run one after another in the activity's lifecycle scope, and render runs
        // only after all of them have finished.
        lifecycleScope.launch {
            val db = AppDatabase.getInstance(application)
            val i = db.intakeDao().getById(intakeId)
            if (i == null) {
                Toast.makeText(this@IntakeHistoryDetailActivity, "پذیرش یافت نشد", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            intake = i
            customer = db.customerDao().getById(i.customerId)
            vehicle = db.vehicleDao().getById(i.vehicleId)
            val ops = db.repairWorkDao().getOperationsSync(i.id)
            val parts = db.repairWorkDao().getPartsSync(i.id)
            val costs = db.repairWorkDao().getExtraCostsSync(i.id)
            val photos = db.repairWorkDao().getPhotosSync(i.id)
            // Assigned before render because render reads acks from the field.
            acks = db.warningDao().acksForIntake(i.id)
            render(i, customer, vehicle, ops, parts, costs, photos)
        }
    }

    /**
     * Builds every visible block from the loaded data. The photo and section containers are
     * cleared first, so building again does not duplicate rows.
     */
    private fun render(
        intake: Intake,
        customer: Customer?,
        vehicle: Vehicle?,
        ops: List<RepairOperation>,
        parts: List<RepairPart>,
        costs: List<RepairExtraCost>,
        photos: List<RepairPhoto>
    ) {
        // The window title uses the short date, while the on-screen header uses the date with the
        // day name.
        title = "جزئیات پذیرش — ${PersianDateUtils.format(intake.intakeDate)}"
        binding.textDetailTitle.text = "جزئیات پذیرش — ${PersianDateUtils.formatWithDayName(intake.intakeDate)}"

        // Prefers the field over the parameter, so a tap after generation sees the updated copy
        // with its PDF path.
        binding.buttonInvoicePdf.setOnClickListener {
            generateOrViewPdf(this@IntakeHistoryDetailActivity.intake ?: intake)
        }
        // Hiding the button is matched by the early return in generateOrViewPdf.
        if (!showMoney) binding.buttonInvoicePdf.visibility = View.GONE
        // Reopen is offered only when money is visible and the status allows it.
        val reopenableHere = showMoney && IntakeReopenLogic.canReopen(intake.status)
        binding.buttonReopen.visibility = if (reopenableHere) View.VISIBLE else View.GONE
        binding.buttonReopen.setOnClickListener { startReopen(intake) }
        // Archived-visit delete, gated by role.
        binding.buttonDeleteArchived.visibility =
            if (DeleteLinkRules.showArchivedDelete(RoleGuard.isLimited(this))) View.VISIBLE
            else View.GONE
        binding.buttonDeleteArchived.setOnClickListener {
            // The delete flow calls back with finish, so the screen closes only when that flow
            // reports completion.
            IntakeDeleteFlow.confirmAndDelete(this, intake) { finish() }
        }

        // Section 1 — basic visit info
        val infoLines = mutableListOf<String>()
        // Each info line is added only when its value is non-empty, so a blank name or phone
        // leaves no empty label.
        customer?.name?.takeIf { it.isNotEmpty() }?.let { infoLines += "مشتری: $it" }
        customer?.phone?.takeIf { it.isNotEmpty() }?.let {
            infoLines += "تلفن: ${PersianDateUtils.toPersianDigits(it)}"
        }
        vehicle?.let {
            val vLabel = VehicleLabels.of(it.model)
            if (vLabel.isNotEmpty()) infoLines += "خودرو: $vLabel"
            if (it.plateNumber.isNotEmpty()) infoLines += "پلاک: ${PlateHelper.displayWithIran(it.plateNumber)}"
        }
        infoLines += "تاریخ پذیرش: ${PersianDateUtils.formatWithTime(intake.intakeDate)}"
        // A mileage of 0 means none was recorded and is left out.
        if (intake.currentMileage > 0) infoLines += "کیلومتر: ${PersianDateUtils.toPersianDigits(intake.currentMileage.toString())}"
        if (intake.customerComplaints.isNotEmpty()) infoLines += "اظهارات مشتری: ${intake.customerComplaints}"
        if (intake.expectedServices.isNotEmpty()) infoLines += "خدمات موردنظر: ${intake.expectedServices}"
        if (intake.note.isNotEmpty()) infoLines += "یادداشت پذیرش: ${intake.note}"
        if (intake.technicianNote.isNotEmpty()) infoLines += "یادداشت فنی تعمیرکار: ${intake.technicianNote}"
        // Status is stored as a string, and valueOf throws on an unknown name. runCatching then
        // shows the raw string, so an unknown status "X" is shown as "X".
        val statusLabel = runCatching { IntakeStatus.valueOf(intake.status).label }.getOrDefault(intake.status)
        infoLines += "وضعیت: $statusLabel"
        // deliveredAt 0 means not delivered, so the delivery date line is omitted.
        if (intake.deliveredAt > 0L) infoLines += "تاریخ تحویل: ${PersianDateUtils.format(intake.deliveredAt)}"

        // Section 2 — operations
        val opLines = ops.mapIndexed { idx, o ->
            buildString {
                // Numbering is 1-based for display.
                append("${idx + 1}. ${o.title}")
                if (o.description.isNotEmpty()) append(" — ${o.description}")
                if (o.performedBy.isNotEmpty()) append(" • ${o.performedBy}")
                // A labour cost of 0 is left out even when money is shown.
                if (showMoney && o.laborCost > 0) append(" • ${formatMoney(o.laborCost)} تومان")
            }
        }
        // Section 3 — parts (total omitted when money is hidden)
        val partsLines = parts.mapIndexed { idx, p ->
            val total = p.unitPrice * p.quantity
            buildString {
                append("${idx + 1}. ${p.name} — ${formatQuantity(p.quantity)} ${p.unit}")
                // toLong drops any fraction. For example, unitPrice 1500 with quantity 2.5 gives
                // 3750.0 and shows 3,750; a result of 333.3 shows 333.
                if (showMoney) append(" — ${formatMoney(total.toLong())} تومان")
                if (p.storeName.isNotEmpty()) append(" • ${p.storeName}")
            }
        }
        // Section 4 — extra costs (only when money is shown)
        val costLines = if (showMoney)
            costs.mapIndexed { idx, c ->
                buildString {
                    append("${idx + 1}. ${c.title} — ${formatMoney(c.amount)} تومان")
                    if (c.note.isNotEmpty()) append(" • ${c.note}")
                }
            } else emptyList()

        // Totals — hidden when money is hidden
        val opsTotal = ops.sumOf { it.laborCost }
        // Each part is truncated before summing, so partsTotal equals the sum of the amounts shown
        // on the part lines.
        val partsTotal = parts.sumOf { (it.unitPrice * it.quantity).toLong() }
        val costsTotal = costs.sumOf { it.amount }
        // The intake's own labour cost is added on top of per-operation labour. For example, ops
        // 200,000 + parts 3,750 + costs 50,000 + labour 100,000 gives 353,750.
        val invoiceTotal = opsTotal + partsTotal + costsTotal + intake.laborCost
        // Each subtotal line appears only when it is above zero. The grand total and payment lines
        // are always added, and the invoice number only when one is set.
        val totalLines = if (showMoney) buildList {
            if (opsTotal > 0) add("جمع خدمات: ${formatMoney(opsTotal)} تومان")
            if (partsTotal > 0) add("جمع قطعات: ${formatMoney(partsTotal)} تومان")
            if (costsTotal > 0) add("جمع هزینه‌های جانبی: ${formatMoney(costsTotal)} تومان")
            if (intake.laborCost > 0) add("دستمزد: ${formatMoney(intake.laborCost)} تومان")
            add(
                // An unrecorded total is shown as such, not as an amount.
                if (FinancePolicy.isUnrecorded(invoiceTotal))
                    "جمع کل: مبلغ ثبت نشده"
                else
                    "جمع کل: ${formatMoney(invoiceTotal)} تومان"
            )
            add("مبلغ پرداختی: اطلاعات پرداخت جداگانه در این نسخه ثبت نشده است")
            if (intake.invoiceNumber.isNotEmpty()) add("شماره فاکتور: ${intake.invoiceNumber}")
        } else emptyList()

        // Build sections.
        val sections = mutableListOf<Pair<String, List<String>>>(
            "مشخصات پذیرش و خودرو" to infoLines,
            ).also { secs ->
                if (opLines.isNotEmpty()) secs += "عملیات انجام‌شده" to opLines
                if (partsLines.isNotEmpty()) secs += "قطعات مصرفی" to partsLines
                // Extra-cost and money-total sections only when money is shown.
                if (showMoney && costLines.isNotEmpty()) secs += "هزینه‌های جانبی" to costLines
                if (showMoney) secs += "فاکتور و مبالغ" to totalLines
            }

        // Clearing first keeps a repeated render from stacking duplicate sections.
        binding.layoutSections.removeAllViews()
        // Density turns dp values into pixels. At density 2.0 the 14 dp header top padding becomes
        // 28 px.
        val d = resources.displayMetrics.density
        for ((title, items) in sections) {
            val header = TextView(this).apply {
                text = title
                setTextSize(14f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(context, R.color.asa_text_primary))
                setPadding(0, (14 * d).toInt(), 0, (6 * d).toInt())
            }
            val body = TextView(this).apply {
                // Each section becomes one TextView whose lines are joined by newlines.
                text = items.joinToString("\n")
                setTextSize(12.5f)
                setLineSpacing(0f, 1.35f)
                setTextColor(ContextCompat.getColor(context, R.color.asa_text_secondary))
                setBackgroundResource(R.drawable.bg_stat_pill)
                setPadding((12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt())
            }
            binding.layoutSections.addView(header)
            binding.layoutSections.addView(body)
        }

        // Warning acknowledgements recorded for this visit.
        if (acks.isNotEmpty()) {
            // Uses the same header styling as the other sections so the acknowledgement block
            // matches them.
            binding.layoutSections.addView(TextView(this).apply {
                text = "آگاهی‌های ثبت‌شده مشتری"
                setTextSize(14f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(context, R.color.asa_text_primary))
                setPadding(0, (14 * d).toInt(), 0, (6 * d).toInt())
            })
            for (block in WarningAckViews.blocks(this, acks)) {
                binding.layoutSections.addView(block)
            }
        }

        // Photos — tapping a thumbnail opens the full-screen viewer.
        if (photos.isNotEmpty()) {
            binding.layoutPhotosSection.visibility = View.VISIBLE
            binding.layoutPhotos.removeAllViews()
            // paths and labels keep the same order as photos, so index idx points to the same
            // photo in the viewer.
            val paths = ArrayList(photos.map { it.photoUri })
            // A label is the stage's display label (or the raw stage when unknown) followed by the
            // description, joined by " — ". An empty description is dropped, so the label is then
            // just the stage.
            val labels = ArrayList(photos.map { p ->
                val stage = runCatching { RepairPhotoStage.valueOf(p.stage).label }
                    .getOrDefault(p.stage)
                val desc = p.description.takeIf { it.isNotEmpty() }
                listOfNotNull(stage, desc).joinToString(" — ")
            })
            photos.forEachIndexed { idx, p ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                val thumb = ImageView(this).apply {
                    val size = (58 * d).toInt()
                    layoutParams = LinearLayout.LayoutParams(size, size)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    try {
                        // A value that RepairPhotoStorage reports as existing is loaded as a file
                        // path; anything else is parsed as a URI string. Any exception falls back
                        // to the launcher logo.
                        if (RepairPhotoStorage.exists(p.photoUri)) {
                            setImageURI(android.net.Uri.fromFile(java.io.File(p.photoUri)))
                        } else {
                            setImageURI(android.net.Uri.parse(p.photoUri))
                        }
                    } catch (_: Exception) {
                        setImageResource(R.drawable.ic_launcher_logo)
                    }
                }
                val label = TextView(this).apply {
                    text = labels[idx]
                    setTextSize(12f)
                    setTextColor(ContextCompat.getColor(context, R.color.asa_text_secondary))
                    setPadding((10 * d).toInt(), 0, 0, 0)
                }
                row.addView(thumb)
                row.addView(label)
                // The whole list and the tapped index are passed, so the viewer opens at this
                // photo.
                row.setOnClickListener {
                    startActivity(Intent(this, PhotoViewerActivity::class.java).apply {
                        putStringArrayListExtra("photo_paths", paths)
                        putStringArrayListExtra("photo_labels", labels)
                        putExtra("start_index", idx)
                    })
                }
                binding.layoutPhotos.addView(row)
            }
        }
    }

    /**
     * Reopens this archived intake through the shared [IntakeReopenFlow];
     * the activity finishes when the flow calls back.
     */
    private fun startReopen(current: Intake) {
        // finish is passed as the callback, so the screen closes only when the reopen flow reports
        // completion.
        IntakeReopenFlow.start(this, current) { finish() }
    }

    /**
     * Opens the saved invoice PDF or builds a new one for the given intake. Generation needs the
     * invoicing entitlement.
     */
    private fun generateOrViewPdf(initialIntake: Intake) {
        // Invoice PDFs are unavailable when money is hidden.
        if (!showMoney) return
        lifecycleScope.launch {
            val i = initialIntake
            // Try to find/reuse existing PDF
            val existingPath = i.invoicePdfPath
            // The saved PDF is reused only when a path is stored and the file still exists.
            // Otherwise a new PDF is built.
            if (existingPath.isNotEmpty() && PdfFileHelper.exists(this@IntakeHistoryDetailActivity, existingPath)) {
                PdfFileHelper.view(this@IntakeHistoryDetailActivity, existingPath)
                return@launch
            }
            // No PDF yet — generate one. Invoice PDFs require the invoicing feature.
            if (!EntitlementManager.requireFeature(
                    this@IntakeHistoryDetailActivity, EntitlementManager.Feature.INVOICING)) return@launch
            // Shown once the entitlement check passes and before the slower generation starts.
            Toast.makeText(this@IntakeHistoryDetailActivity, "در حال ساخت فاکتور...", Toast.LENGTH_SHORT).show()
            // Construct a minimal ServiceRecord-shaped record so we can
            // reuse PdfInvoiceDataFactory. Use the converted record if
            // present, otherwise a virtual one.
            val convId = i.convertedServiceRecordId
            val db = AppDatabase.getInstance(application)
            // Data building and PDF generation run on the IO dispatcher. The result is the new
            // file path, or null on failure.
            val updated = withContext(Dispatchers.IO) {
                // convId 0 means the intake was never converted. A failed lookup also falls back
                // to the placeholder record.
                val record = if (convId != 0L) db.serviceRecordDao().getById(convId) else null
                // The placeholder record uses id 0 and takes the vehicle, expected services and
                // date from the intake.
                val rec = record ?: ServiceRecord(0L, i.vehicleId, i.expectedServices, i.intakeDate)
                val data = PdfInvoiceDataFactory.fromServiceRecord(this@IntakeHistoryDetailActivity, rec, i)
                PdfInvoiceGenerator.generate(this@IntakeHistoryDetailActivity, data)
            }
            if (updated == null) {
                Toast.makeText(this@IntakeHistoryDetailActivity, "ساخت فاکتور ممکن نشد", Toast.LENGTH_LONG).show()
                return@launch
            }
            // An existing invoice number is kept; otherwise "H-" plus the intake id is used, so id
            // 42 becomes H-42.
            val withPath = i.copy(
                invoicePdfPath = updated,
                invoiceNumber = i.invoiceNumber.ifEmpty { "H-${i.id}" }
            )
            // The new path is saved before the viewer opens, and the field is updated so the next
            // tap reuses the file instead of building again.
            db.intakeDao().update(withPath)
            this@IntakeHistoryDetailActivity.intake = withPath
            PdfFileHelper.view(this@IntakeHistoryDetailActivity, updated)
        }
    }

    private fun formatMoney(value: Long): String {
        // Comma-separated thousands with ASCII digits.
        val nf = java.text.NumberFormat.getNumberInstance(java.util.Locale.US)
        // With the US locale, 1234567 is formatted as "1,234,567".
        return nf.format(value)
    }

    /**
     * Whole values print without decimals and others with two, so 2.0 gives "2", 2.5 gives "2.50"
     * and 1.333 gives "1.33".
     */
    private fun formatQuantity(value: Double): String =
        if (value == value.toInt().toDouble()) value.toInt().toString()
        else String.format(java.util.Locale.US, "%.2f", value)
}

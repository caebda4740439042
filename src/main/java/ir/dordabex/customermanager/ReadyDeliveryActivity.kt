/*
 * Finishes an intake: shows its details, takes labor cost and a discount, shows invoice totals,
 * issues and shares the PDF, sets a next-service reminder, and records delivery. onCreate checks
 * intake_id, hides every money control for limited users, and attaches watchers so that any change
 * to labor or discount reruns renderTotals. It then loads the intake, customer, vehicle and repair
 * rows in a coroutine, setting currentIntake last. Each action returns early while currentIntake
 * is null, and formIntake merges the form's labor and discount into the intake before saving,
 * invoicing or delivering. The view model keeps the header state, the delivery date and the
 * delivered signal across recreation, and that signal leads to onDelivered.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityReadyDeliveryBinding
import java.text.NumberFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * آماده تحویل: اقلام تعمیر، اجرت و تخفیف، جمع فاکتور، صدور و ارسال PDF، یادآوری سرویس
 * بعدی و ثبت تحویل (که پذیرش را به سابقهٔ خدمات منتقل می‌کند).
 */
class ReadyDeliveryActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityReadyDeliveryBinding
    private val form: ReadyDeliveryFormViewModel by viewModels()

    /**
     * Null until loading finishes; every button handler returns early while it is null.
     */
    var currentIntake: Intake? = null
    internal var vehicle: Vehicle? = null
    /**
     * operations, parts and extraCosts are loaded once in onCreate. render and renderTotals read
     * them without reloading.
     */
    internal var operations: List<RepairOperation> = emptyList()
    internal var parts: List<RepairPart> = emptyList()
    internal var extraCosts: List<RepairExtraCost> = emptyList()
    private var customer: Customer? = null
    /**
     * Any value of 0 or less means there is no intake, and onCreate closes the screen.
     */
    private var intakeId = 0L

    /**
     * Decided from the user's role on first use. When false, amounts, discount and invoice
     * controls are hidden, and formIntake returns the intake unchanged.
     */
    private val showMoney by lazy { FinancePolicy.showMoney(RoleGuard.isLimited(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops early when the activity is already finishing, so nothing is inflated or loaded.
        if (isFinishing) return
        intakeId = intent.getLongExtra("intake_id", 0L)
        // A missing or non-positive extra closes the screen before the layout is built.
        if (intakeId <= 0L) {
            Toast.makeText(this, "پذیرش یافت نشد", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        binding = ActivityReadyDeliveryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "آماده تحویل", true)
        title = "صدور فاکتور و تحویل"

        // Money, discount and the invoice are for full users only.
        if (!showMoney) {
            listOf(
                binding.layoutLaborCost, binding.textLaborInWords, binding.textDiscountTitle,
                binding.groupDiscountType, binding.layoutDiscountValue, binding.cardTotals, binding.rowInvoiceButtons,
            ).forEach { it.visibility = View.GONE }
        }
        // The labor field also shows its amount in words in textLaborInWords.
        ThousandSeparatorWatcher.attachWithWords(binding.editLaborCost, binding.textLaborInWords)
        ThousandSeparatorWatcher.attach(binding.editDiscountValue)
        // One watcher is shared by both money fields, so editing either one recomputes the totals.
        val totalsWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = renderTotals()
        }
        binding.editLaborCost.addTextChangedListener(totalsWatcher)
        binding.editDiscountValue.addTextChangedListener(totalsWatcher)
        // The discount value field shows only for full users who have chosen a type other than
        // none.
        binding.groupDiscountType.setOnCheckedChangeListener { _, _ ->
            binding.layoutDiscountValue.visibility =
                if (showMoney && readDiscountType() != DiscountType.NONE) View.VISIBLE else View.GONE
            renderTotals()
        }

        // Restores the header's expanded state from the view model after the screen is recreated.
        setHeaderExpanded(form.headerExpanded)
        binding.cardInvHeader.setOnClickListener { setHeaderExpanded(!form.headerExpanded) }
        updateDeliveryDateLabel()
        binding.buttonDeliveryDate.setOnClickListener {
            // The picker opens at the chosen date, or with no preset when none has been chosen yet
            // (0).
            PersianDatePickerHelper.show(this, form.deliveryDateMillis.takeIf { it > 0L }) { millis ->
                form.deliveryDateMillis = millis
                updateDeliveryDateLabel()
            }
        }
        binding.buttonSetReminder.setOnClickListener { openReminderDialog() }
        binding.buttonGenerateInvoice.setOnClickListener { onGenerateInvoice() }
        // With no intake loaded the path is empty; render hides this button until an invoice
        // exists.
        binding.buttonSharePdf.setOnClickListener { PdfShareHelper.share(this, currentIntake?.invoicePdfPath.orEmpty()) }
        binding.buttonSaveDelivery.setOnClickListener { saveForm() }
        binding.buttonMarkDelivered.setOnClickListener { confirmDelivery() }
        binding.buttonBackToRepair.setOnClickListener { backToRepair() }

        // The delivered customer id is kept in the saved state, so a recreated screen still leaves.
        form.deliveredLive.observe(this, ReadyDeliveryActivitySamObserver { id -> onDelivered(id as Long) })

        // Loads everything the screen needs for this intake, then fills and renders the form.
        lifecycleScope.launch {
            val db = AppDatabase.getInstance(application)
            val i = db.intakeDao().getById(intakeId)
            // An intake deleted since the screen opened shows a message and closes the screen.
            if (i == null) {
                showMessage("پذیرش یافت نشد")
                finish(); return@launch
            }
            customer = db.customerDao().getById(i.customerId)
            vehicle = db.vehicleDao().getById(i.vehicleId)
            val dao = db.repairWorkDao()
            operations = dao.getOperationsSync(i.id)
            parts = dao.getPartsSync(i.id)
            extraCosts = dao.getExtraCostsSync(i.id)
            // Set last: the buttons act only once everything they use is loaded.
            currentIntake = i
            // On a restored screen the fields already hold the user's edits.
            if (savedInstanceState == null) fillForm(i)
            // Runs after fillForm, so renderTotals reads the stored labor and discount now in the
            // fields.
            render(i)
        }
    }

    /**
     * Also stores the state in the view model; the 180° rotation flips the expand arrow.
     */
    private fun setHeaderExpanded(expanded: Boolean) {
        form.headerExpanded = expanded
        binding.layoutInvDetails.visibility = if (expanded) View.VISIBLE else View.GONE
        binding.imageInvExpand.rotation = if (expanded) 180f else 0f
    }

    private fun updateDeliveryDateLabel() {
        // 0 means no date has been chosen, so the label shows today.
        val date = form.deliveryDateMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        binding.buttonDeliveryDate.text = "تاریخ تحویل: ${PersianDateUtils.format(date)}"
    }

    private fun fillForm(i: Intake) {
        // Setting a radio button fires the checked-change listener, which reruns renderTotals.
        // This works because currentIntake is already set.
        ThousandSeparatorWatcher.setValue(binding.editLaborCost, i.laborCost)
        when (DiscountType.from(i.discountType)) {
            DiscountType.AMOUNT -> binding.radioDiscountAmount.isChecked = true
            DiscountType.PERCENT -> binding.radioDiscountPercent.isChecked = true
            DiscountType.NONE -> binding.radioDiscountNone.isChecked = true
        }
        ThousandSeparatorWatcher.setValue(binding.editDiscountValue, i.discountValue)
    }

    private fun render(i: Intake) {
        binding.textInvCustomer.text = customer?.name.orEmpty()
        // Joins model and plate with a dash, skipping whichever is empty; when both are empty the
        // text is empty.
        binding.textInvVehicle.text = listOfNotNull(
            vehicle?.let { VehicleLabels.of(it.model) }?.ifEmpty { null },
            vehicle?.plateNumber?.ifEmpty { null }?.let { PlateHelper.displayWithIran(it) },
        ).joinToString(" — ")
        binding.textInvIntakeDate.text = "تاریخ پذیرش: ${PersianDateUtils.formatWithTime(i.intakeDate)}"
        binding.textInvMileage.text =
            if (i.currentMileage > 0) "کیلومتر: ${InvoiceFormat.amount(i.currentMileage)}" else "کیلومتر: ثبت نشده"
        binding.textInvComplaint.text = "اظهارات مشتری: ${i.customerComplaints.ifEmpty { "—" }}"
        // The invoice counts as issued once a PDF path is stored.
        val hasInvoice = i.invoicePdfPath.isNotEmpty()
        binding.textInvoiceStatus.visibility = if (hasInvoice) View.VISIBLE else View.GONE
        if (hasInvoice) binding.textInvoiceStatus.text = "✓ فاکتور شماره ${i.invoiceNumber} صادر شده است"
        binding.buttonSharePdf.visibility = if (hasInvoice) View.VISIBLE else View.GONE

        fill(binding.layoutInvOperations, operations.mapIndexed { idx, o ->
            buildString {
                append("${idx + 1}. ${o.title}")
                if (o.performedBy.isNotEmpty()) append(" • ${o.performedBy}")
                // Operations with no labor cost show no amount, and limited users never see one.
                if (showMoney && o.laborCost > 0) append(" — ${InvoiceFormat.amount(o.laborCost)} تومان")
            }
        })
        fill(binding.layoutInvParts, parts.mapIndexed { idx, p ->
            buildString {
                append("${idx + 1}. ${p.name} — ${InvoiceFormat.quantity(p.quantity, p.unit)}")
                // Each part shows its line total, worked out by partLineTotal from unit price and
                // quantity.
                if (showMoney) append(" — ${InvoiceFormat.amount(InvoiceCalculator.partLineTotal(p.unitPrice, p.quantity))} تومان")
            }
        })
        // Limited users get no cost lines, so fill shows a single dash.
        fill(binding.layoutInvCosts, if (showMoney) extraCosts.mapIndexed { idx, c ->
            "${idx + 1}. ${c.title} — ${InvoiceFormat.amount(c.amount)} تومان"
        } else emptyList())
        renderTotals()
    }

    /**
     * An empty list becomes a single dash, so a section is never blank.
     */
    private fun fill(layout: LinearLayout, lines: List<String>) {
        layout.removeAllViews()
        (lines.ifEmpty { listOf("—") }).forEach { line ->
            layout.addView(TextView(this).apply {
                text = line
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.asa_text_primary))
            })
        }
    }

    /** جمع‌های فاکتور از روی اقلام، اجرت و تخفیفِ فرم. */
    private fun renderTotals() {
        // Ignored until loading finishes, so watcher calls that fire earlier do nothing.
        val i = currentIntake ?: return
        if (!showMoney) return
        // Sums come from the loaded items, while labor and discount come from the form as it is
        // now, not from the stored intake.
        val t = InvoiceCalculator.compute(
            operations = operations.sumOf { it.laborCost },
            parts = parts.sumOf { InvoiceCalculator.partLineTotal(it.unitPrice, it.quantity) },
            extras = extraCosts.sumOf { it.amount },
            labor = ThousandSeparatorWatcher.readValue(binding.editLaborCost),
            discountType = readDiscountType(),
            discountValue = readDiscountValue(),
        )
        binding.textSumOperations.text = "جمع عملیات: ${InvoiceFormat.amount(t.operations)} تومان"
        binding.textSumParts.text = "جمع قطعات: ${InvoiceFormat.amount(t.parts)} تومان"
        binding.textSumExtra.text = "جمع هزینه‌های دیگر: ${InvoiceFormat.amount(t.extras)} تومان"
        binding.textSumLabor.text = "اجرت: ${InvoiceFormat.amount(t.labor)} تومان"
        binding.textDiscount.visibility = if (t.discount > 0) View.VISIBLE else View.GONE
        binding.textDiscount.text = "تخفیف: ${InvoiceFormat.amount(t.discount)} تومان"
        // The deposit line shows only when a deposit was taken.
        binding.textDeposit.visibility = if (i.depositAmount > 0) View.VISIBLE else View.GONE
        binding.textDeposit.text = "بیعانه دریافتی: ${InvoiceFormat.amount(i.depositAmount)} تومان"
        binding.textGrandTotal.text = "مبلغ نهایی: ${InvoiceFormat.amount(t.afterDiscount)} تومان"
        // What remains to pay never drops below zero. For example, a total of 1,000,000 with a
        // deposit of 1,200,000 shows 0.
        binding.textRemaining.text =
            "مانده قابل پرداخت: ${InvoiceFormat.amount((t.afterDiscount - i.depositAmount).coerceAtLeast(0L))} تومان"
    }

    /**
     * When no button is checked, the discount type is taken as none.
     */
    internal fun readDiscountType(): DiscountType = when (binding.groupDiscountType.checkedRadioButtonId) {
        binding.radioDiscountAmount.id -> DiscountType.AMOUNT
        binding.radioDiscountPercent.id -> DiscountType.PERCENT
        else -> DiscountType.NONE
    }

    internal fun readDiscountValue(): Long = ThousandSeparatorWatcher.readValue(binding.editDiscountValue)

    /** [i] با اجرت و تخفیف فرم؛ کاربر محدود مبالغ ثبت‌شده را تغییر نمی‌دهد. */
    private fun formIntake(i: Intake): Intake {
        // For a limited user the stored amounts are kept as they are, whatever the hidden fields
        // hold.
        if (!showMoney) return i
        val type = readDiscountType()
        // With the type set to none, the discount value is saved as 0, so a value left in the
        // field is not stored.
        return i.copy(
            laborCost = ThousandSeparatorWatcher.readValue(binding.editLaborCost),
            discountType = type.name,
            discountValue = if (type == DiscountType.NONE) 0L else readDiscountValue(),
        )
    }

    fun showMessage(text: String, isError: Boolean = false) {
        Toast.makeText(this, text, if (isError) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    private fun saveForm() {
        val i = currentIntake ?: return
        lifecycleScope.launch {
            val updated = formIntake(i)
            // NonCancellable lets the save finish even if the screen closes while it runs.
            withContext(NonCancellable) { saveLaborCost(updated) }
            // Updated only after the save, so later actions start from the saved values.
            currentIntake = updated
            showMessage("ذخیره شد")
        }
    }

    private fun onGenerateInvoice() {
        val i = currentIntake ?: return
        val c = customer ?: return
        // Without the INVOICING feature, nothing is generated.
        if (!EntitlementManager.requireFeature(this, EntitlementManager.Feature.INVOICING)) return
        lifecycleScope.launch {
            val updated = formIntake(i)
            // The invoice uses the form's labor and discount, not the ones last saved.
            generateInvoice(updated, c, updated.laborCost)
        }
    }

    // ─── یادآوری سرویس بعدی ────────────────────────────────

    private fun openReminderDialog() {
        val i = currentIntake ?: return
        // Duplicate operation titles are dropped, so a repeated operation counts as one service.
        val periodic = PeriodicServiceCatalog.periodicOnes(this, operations.map { it.title }.distinct())
        // Two or more periodic services get one reminder each; otherwise one reminder for the visit.
        if (periodic.size >= 2) {
            // Gets the intake's mileage and its stored reminders decoded, so earlier choices are
            // shown again.
            PerServiceReminderDialog.show(
                this, periodic, i.currentMileage, ReminderSpecs.decode(i.remindersData),
                ReadyDeliveryActivityShowPerServiceReminderDialog(i, this)
            )
        } else {
            // Used for zero or one periodic service; with none, the dialog shows no list of
            // services.
            showPeriodicReminderDialog(i, periodic)
        }
    }

    private fun showPeriodicReminderDialog(i: Intake, periodicServices: List<String>) {
        // The order matters: index 0 is date, 1 is mileage and 2 is both, matching the stored mode
        // below.
        val modes = listOf("بر اساس تاریخ", "بر اساس کیلومتر", "تاریخ و کیلومتر (هر کدام زودتر)")
        // A shared holder, so the listener, applyMode and the confirm handler all read the same
        // selection.
        val selected = Ref.IntRef().apply {
            // A mode that is unknown or empty starts as date-based (0).
            element = when (i.reminderMode) { "MILEAGE" -> 1; "DATE_AND_MILEAGE" -> 2; else -> 0 }
        }
        val group = RadioGroup(this)
        modes.forEachIndexed { idx, label ->
            group.addView(RadioButton(this).apply { id = View.generateViewId(); text = label; isChecked = idx == selected.element })
        }
        val monthInput = EditText(this).apply {
            hint = "بعد از چند ماه؟ (مثلاً ۶)"
            inputType = InputType.TYPE_CLASS_NUMBER
            // Only a positive month count is prefilled.
            if (i.reminderMonths > 0) setText(i.reminderMonths.toString())
        }
        val currentKmInput = EditText(this).apply { hint = "کیلومتر فعلی خودرو"; inputType = InputType.TYPE_CLASS_NUMBER }
        val kmIntervalInput = EditText(this).apply { hint = "چند کیلومتر دیگر؟ (مثلاً ۵۰۰۰)"; inputType = InputType.TYPE_CLASS_NUMBER }
        ThousandSeparatorWatcher.attach(currentKmInput)
        ThousandSeparatorWatcher.attach(kmIntervalInput)
        // Starts from the mileage recorded on the intake.
        ThousandSeparatorWatcher.setValue(currentKmInput, i.currentMileage)
        val kmResult = TextView(this).apply { textSize = 12f; visibility = View.GONE }
        // Reruns the next-service preview whenever either mileage field changes.
        val watcher = KmResultWatcher(currentKmInput, kmIntervalInput, kmResult, this)
        currentKmInput.addTextChangedListener(watcher)
        kmIntervalInput.addTextChangedListener(watcher)

        // The month field is hidden only in mileage mode, and the mileage fields only in date
        // mode. Any mode that uses mileage refreshes the preview.
        fun applyMode() {
            monthInput.visibility = if (selected.element != 1) View.VISIBLE else View.GONE
            val km = if (selected.element != 0) View.VISIBLE else View.GONE
            currentKmInput.visibility = km
            kmIntervalInput.visibility = km
            if (selected.element == 0) kmResult.visibility = View.GONE
            else refreshKmResult(currentKmInput, kmIntervalInput, kmResult, this)
        }
        // The checked button's position among the group's children is its mode, because the
        // buttons were added in mode order.
        group.setOnCheckedChangeListener { g, checkedId ->
            selected.element = g.indexOfChild(g.findViewById(checkedId))
            applyMode()
        }
        // Applied once at the start, so the visible fields match the stored mode before any tap.
        applyMode()

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            if (periodicServices.isNotEmpty()) {
                // Lists the periodic services the reminder covers, when there are any.
                addView(TextView(context).apply { text = "خدمات: ${periodicServices.joinToString("، ")}"; textSize = 12f })
            }
            addView(group); addView(monthInput); addView(currentKmInput); addView(kmIntervalInput); addView(kmResult)
        }
        // The confirm handler receives the fields and the shared selection, and reads them only
        // when the user confirms.
        GlassDialog.showCustom(
            this, "یادآوری سرویس بعدی", box,
            onConfirmed = PeriodicReminderConfirm(monthInput, currentKmInput, kmIntervalInput, selected, i, periodicServices, this)
        )
    }

    // ─── تحویل ─────────────────────────────────────────────

    private fun confirmDelivery() {
        val i = currentIntake ?: return
        // While a delivery is running, a second tap is ignored.
        if (form.gate.isBusy) return
        // Fixed when the dialog opens, so the date the user confirms is the date passed to
        // deliver.
        val date = form.deliveryDateMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        GlassDialog.showConfirm(
            this, "تحویل خودرو",
            "خودرو در تاریخ ${PersianDateUtils.format(date)} تحویل مشتری شد؟\nپرونده به سابقه خدمات مشتری منتقل می‌شود.",
            "تحویل شد", "انصراف"
        ) {
            lifecycleScope.launch {
                val updated = formIntake(i)
                // The form's values are saved before delivery, so delivery works from the saved
                // intake.
                withContext(NonCancellable) { saveLaborCost(updated) }
                currentIntake = updated
                // The result comes back through the deliveredLive observer set in onCreate, which
                // calls onDelivered.
                form.deliver(updated, updated.laborCost, showMoney, date)
            }
        }
    }

    private fun onDelivered(customerId: Long) {
        // An id of 0 or less is ignored, so an empty delivered value opens nothing.
        if (customerId <= 0L) return
        showMessage("خودرو تحویل شد و به سابقه خدمات منتقل شد")
        startActivity(Intent(this, CustomerDetailActivity::class.java).putExtra("customer_id", customerId))
        finish()
    }

    private fun backToRepair() {
        val i = currentIntake ?: return
        lifecycleScope.launch {
            // Sends the intake back to in-progress, keeping the form's labor and discount.
            val updated = formIntake(i).copy(status = IntakeStatus.IN_PROGRESS.name)
            withContext(NonCancellable) { saveLaborCost(updated) }
            // Opens the repair screen for the same intake once the save has finished.
            startActivity(Intent(this@ReadyDeliveryActivity, RepairCenterActivity::class.java).putExtra("intake_id", i.id))
            finish()
        }
    }
}

/**
 * پیش‌نمایش کیلومتر سرویس بعدی در دیالوگ یادآوری: کیلومتر فعلی + فاصله، یا راهنما وقتی
 * کیلومتر فعلی نیامده است.
 */
internal fun refreshKmResult(
    currentKmInput: EditText,
    kmIntervalInput: EditText,
    kmResultText: TextView,
    activity: ReadyDeliveryActivity,
) {
    // Both readings go through ThousandSeparatorWatcher, so grouped digits such as 52,000 read as
    // 52000.
    val current = ThousandSeparatorWatcher.readValue(currentKmInput)
    val interval = ThousandSeparatorWatcher.readValue(kmIntervalInput)
    // US formatting groups the total with commas, whatever the device's locale.
    val fmt = NumberFormat.getNumberInstance(Locale.US)
    kmResultText.setTextColor(ContextCompat.getColor(activity, R.color.asa_accent))
    when {
        // For example, 52,000 km now and a 5,000 interval shows the next service at 57,000.
        interval > 0 && current > 0 -> {
            kmResultText.text = "سرویس بعدی: ${fmt.format(current + interval)} کیلومتر"
            kmResultText.visibility = View.VISIBLE
        }
        // With an interval but no current mileage, the text asks for the mileage instead of
        // showing a total.
        interval > 0 -> {
            kmResultText.text = "برای محاسبه، کیلومتر فعلی خودرو را وارد کنید"
            kmResultText.visibility = View.VISIBLE
        }
        else -> kmResultText.visibility = View.GONE
    }
}

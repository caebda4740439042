/*
 * Adds a service record for one of a customer's vehicles, or shows and edits an existing record,
 * with optional periodic reminders by date, mileage or both. Every form value lives in
 * ServiceFormViewModel behind delegating properties, so the activity holds only IDs read from the
 * intent, the loaded vehicles and the record being edited. onCreate wires listeners, then loads
 * vehicles in a coroutine and either seeds a fresh form or loads the record with its catalog items
 * and extra reminders. The selected faults drive the reminder UI through updateFaultsText,
 * updateReminderEligibilityNote and updateReminderModeUi, and money-related views appear only when
 * showMoney is true. saveRecord validates the form, resolves the reminder fields, builds a
 * ServiceRecord and hands it to form.persist; the activity closes when form.finishLive emits true.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityAddEditServiceBinding
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddEditServiceActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAddEditServiceBinding
    lateinit var viewModel: CustomerViewModel

    // Money visibility for the current role.
    private val showMoney by lazy { FinancePolicy.showMoney(RoleGuard.isLimited(this)) }

    /**
     * Read from the "customer_id" extra; it is used only to load that customer's vehicles for the
     * spinner.
     */
    private var customerId: Long = 0
    /**
     * Zero means a new record. onCreate branches on it, and saveRecord passes it both as the
     * record id and to form.persist.
     */
    private var recordId: Long = 0
    /**
     * Non-zero only when the screen was opened from an intake. It changes the title in new mode
     * and is passed on to form.persist.
     */
    private var linkedIntakeId: Long = 0
    /**
     * Fallback vehicle id for selectVehicle in new mode, used when the ViewModel holds no usable
     * vehicle id.
     */
    private var preselectVehicleId: Long = 0

    /**
     * Filled once by the coroutine in onCreate. Spinner positions match indices in this list one
     * to one, and selectVehicle, the spinner listener and saveRecord all rely on that. It stays
     * empty until loading ends, so an early save is refused.
     */
    private var vehicles: List<Vehicle> = emptyList()
    /**
     * Set only in edit mode. When present it supplies the preserved fields at save time (invoice
     * path and number, snapshot, syncId, reminderSent, and amount when it cannot be edited), and
     * it is the target of delete and PDF.
     */
    private var existingRecord: ServiceRecord? = null

    // The fields survive rotation/process-death via the
    // ViewModel; finish() stays in the activity (navigation, not state).
    private val form: ServiceFormViewModel by viewModels()
    /**
     * This and the following delegating properties read and write ServiceFormViewModel directly,
     * so the activity keeps no second copy that could drift after recreation.
     */
    private var selectedVehicleId: Long
        get() = form.vehicleId
        set(v) { form.vehicleId = v }
    /**
     * Joined with FAULT_SEPARATOR into serviceType on save and split back in fillFields. The
     * periodic-reminder checks all start from this list.
     */
    var selectedFaults: List<String>
        get() = form.selectedFaults
        set(v) { form.selectedFaults = v }
    /**
     * Seeded in edit mode from the catalog items linked to the record, and passed to the fault
     * selector together with selectedFaults.
     */
    var selectedServiceIds: Set<String>
        get() = form.selectedServiceIds
        set(v) { form.selectedServiceIds = v }
    /**
     * Zero means no service date. recomputeDueDateFromMonths and both pickers treat only values
     * above zero as set.
     */
    private var serviceDateMillis: Long
        get() = form.serviceDateMillis
        set(v) { form.serviceDateMillis = v }
    /**
     * Zero means no due date. updateDateButtonLabels then shows the hint string and hides the
     * past-date note.
     */
    private var dueDateMillis: Long
        get() = form.dueDateMillis
        set(v) { form.dueDateMillis = v }
    /**
     * Seeded from the selected vehicle's currentMileage on a fresh form, and re-read from the
     * odometer field at save time.
     */
    private var serviceOdometerKm: Long
        get() = form.serviceOdometerKm
        set(v) { form.serviceOdometerKm = v }
    /**
     * Absolute odometer reading at which the reminder falls due, not the interval. saveRecord
     * derives it: an odometer of 50,000 plus an interval of 5,000 gives 55,000.
     */
    private var dueMileageKm: Long
        get() = form.dueMileageKm
        set(v) { form.dueMileageKm = v }

    /**
     * Holds one of "NONE", "DATE", "MILEAGE" or "DATE_AND_MILEAGE", and the radio group listener
     * keeps it in step with the checked button.
     */
    private var reminderMode: String
        get() = form.reminderMode
        set(v) { form.reminderMode = v }

    companion object {
        /**
         * An Arabic comma plus a space. The same constant joins faults on save and splits them in
         * fillFields, so both directions must use it.
         */
        const val FAULT_SEPARATOR = "، "
    }

    /**
     * Null until the per-service dialog has been confirmed in this form. When set, saveRecord
     * filters it to the current periodic faults, and a non-empty result overrides the single-mode
     * reminder fields.
     */
    private var perServiceSpecs: List<ReminderSpecs.Spec>?
        get() = form.perServiceSpecs
        set(v) { form.perServiceSpecs = v }

    // Reminders loaded from the edited record (for edit mode)
    private var loadedSpecs: List<ReminderSpecs.Spec> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity is already finishing, no views or listeners are set up.
        if (isFinishing) return
        binding = ActivityAddEditServiceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "سابقه خدمت", true)

        title = "ثبت خدمت"

        viewModel = ViewModelProvider(this).get(CustomerViewModel::class.java)

        // Rotation/process-death keeps fields via
        // ServiceFormViewModel; prefill only a fresh form.
        val prefill = FormStateRules.shouldPrefill(
            savedInstanceState != null
        )

        // Missing extras default to 0, which every later check treats as "absent".
        customerId = intent.getLongExtra("customer_id", 0)
        recordId = intent.getLongExtra("record_id", 0)
        preselectVehicleId = intent.getLongExtra("preselect_vehicle_id", 0)
        linkedIntakeId = intent.getLongExtra("intake_id", 0)
        val preFillNote = intent.getStringExtra("prefill_note")

        // Runs before the vehicles load, so the reminder section already reflects any fault list
        // restored from the ViewModel.
        updateFaultsText()
        binding.buttonSelectFaults.setOnClickListener {
            MultiSelectHelper.showFaultSelector(this, selectedFaults, selectedServiceIds, FaultPickHandler(this))
        }

        binding.buttonServiceDate.setOnClickListener { pickServiceDate() }
        binding.buttonDueDate.setOnClickListener { pickDueDate() }

        // Thousand separators
        ThousandSeparatorWatcher.attach(binding.editServiceOdometer)
        ThousandSeparatorWatcher.attach(binding.editDueMileage)
        // Thousand-separator input on amount; the money gate
        // lives in FinancePolicy.
        ThousandSeparatorWatcher.attach(binding.editAmountPaid)
        // Roles without money visibility never see the paid-amount input. saveRecord then keeps
        // the stored amount instead of reading this field.
        if (!showMoney) {
            binding.layoutAmountPaid.visibility = android.view.View.GONE
        }

        // Live preview of due mileage
        val mileagePreviewWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { updateDueMileagePreview() }
        }
        binding.editServiceOdometer.addTextChangedListener(mileagePreviewWatcher)
        binding.editDueMileage.addTextChangedListener(mileagePreviewWatcher)

        // Auto-compute due date when months change
        binding.editReminderMonths.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { recomputeDueDateFromMonths() }
        })

        // Any id other than the three buttons, including the value a cleared group reports, maps
        // to "NONE". The UI is then refreshed for the new mode.
        binding.radioReminderMode.setOnCheckedChangeListener { _, checkedId ->
            reminderMode = when (checkedId) {
                binding.radioDate.id -> "DATE"
                binding.radioMileage.id -> "MILEAGE"
                binding.radioDateMileage.id -> "DATE_AND_MILEAGE"
                else -> "NONE"
            }
            updateReminderModeUi()
        }

        // Everything after the vehicle load runs inside this coroutine, so both branches below run
        // only once the spinner has its adapter.
        lifecycleScope.launch {
            val dao = AppDatabase.getInstance(application).vehicleDao()
            vehicles = dao.getForCustomerSync(customerId)
            // Spinner label per vehicle: "model (plate)" when a plate exists, the model alone when
            // only that is known, else a fallback text with the vehicle id.
            val adapter = ArrayAdapter(
                this@AddEditServiceActivity,
                android.R.layout.simple_spinner_item,
                vehicles.map { v ->
                    val base = VehicleLabels.of(v.model)
                    when {
                        v.plateNumber.isNotEmpty() -> "$base (${PlateHelper.displayWithIran(v.plateNumber)})"
                        base.isNotEmpty() -> base
                        else -> "خودرو #${v.id}"
                    }
                }
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.spinnerVehicle.adapter = adapter

            // New-record branch: the fault picker is always offered here.
            if (recordId == 0L) {
                binding.buttonSelectFaults.visibility = android.view.View.VISIBLE
                selectVehicle(preselectVehicleId)
                if (linkedIntakeId != 0L) title = "ثبت خدمت (از پذیرش)"
                // Fresh form only: the service date becomes now, the mode DATE, and the odometer
                // the chosen vehicle's currentMileage (0 if no vehicle matches).
                if (prefill) {
                    if (!preFillNote.isNullOrEmpty()) binding.editNote.setText(preFillNote)
                    serviceDateMillis = System.currentTimeMillis()
                    reminderMode = "DATE"
                    binding.radioDate.isChecked = true
                    if (vehicles.isNotEmpty()) {
                        // Uses the id that selectVehicle just stored, so the odometer comes from
                        // the vehicle actually shown in the spinner.
                        val selectedVehicle = vehicles.find { it.id == selectedVehicleId }
                        serviceOdometerKm = selectedVehicle?.currentMileage ?: 0L
                        ThousandSeparatorWatcher.setValue(binding.editServiceOdometer, serviceOdometerKm)
                    }
                } else {
                    // Restored form: re-checks the radio that matches the ViewModel's mode. "NONE"
                    // leaves the radios as they are.
                    when (reminderMode) {
                        "MILEAGE" -> binding.radioMileage.isChecked = true
                        "DATE_AND_MILEAGE" -> binding.radioDateMileage.isChecked = true
                        "DATE" -> binding.radioDate.isChecked = true
                    }
                }
                updateDateButtonLabels()
            } else {
                // Edit branch: the invoice PDF button appears only for roles that see money.
                binding.buttonHistoryInvoicePdf.visibility = if (showMoney) android.view.View.VISIBLE else android.view.View.GONE
                binding.buttonHistoryInvoicePdf.setOnClickListener { generateOrViewHistoryPdf() }
                // Limited roles cannot delete service records.
                if (RoleGuard.isLimited(this@AddEditServiceActivity)) {
                    binding.buttonDelete.visibility = android.view.View.GONE
                } else {
                    binding.buttonDelete.visibility = android.view.View.VISIBLE
                }
                // The picker is hidden by default for existing records, and only the
                // ServiceEditRules check below can show it again.
                binding.buttonSelectFaults.visibility = android.view.View.GONE
                binding.labelFaults.text = "خدمات انجام‌شده (ثبت‌شده در مرحله تعمیر)"

                val db = AppDatabase.getInstance(application)
                // If no record is found, rec is null. Only the hidden picker and labels set above
                // then apply, and existingRecord stays null.
                val rec = db.serviceRecordDao().getById(recordId)
                existingRecord = rec
                val linkedIntake = AppDatabase.getInstance(application).intakeDao()
                    .getByServiceRecordId(recordId)
                // ServiceEditRules decides, from the snapshot and the
                // linked intake, whether the service picker reopens.
                if (ServiceEditRules.canEditServices(
                        rec?.snapshotJson.orEmpty(), linkedIntake != null)) {
                    binding.buttonSelectFaults.visibility = android.view.View.VISIBLE
                    binding.labelFaults.text = "خدمات انجام‌شده"
                }
                if (rec != null) {
                    title = "جزئیات خدمت — ${PersianDateUtils.format(rec.serviceDate)}"
                    val sItems = AppDatabase.getInstance(application).serviceCatalogDao().getItemsForRecord(rec.id)
                    // Edit mode takes these ids from the stored catalog items, not from the
                    // ViewModel.
                    selectedServiceIds = sItems.map { it.serviceId }.toSet()
                    // A fresh open copies the stored values into the fields. After recreation,
                    // restoreEditUi keeps the ViewModel's values and rebuilds only the read-only
                    // views.
                    if (prefill) fillFields(rec) else restoreEditUi(rec)
                    val extra = AppDatabase.getInstance(application).serviceReminderDao().getForRecord(rec.id)
                    // Kept separately from perServiceSpecs so opening the dialog can start from
                    // the stored reminders without counting as a user choice.
                    loadedSpecs = specsOf(rec, extra)
                    // Runs after the fields are bound, with the record's vehicle as the fallback
                    // id.
                    selectVehicle(rec.vehicleId)
                }
            }
        }

        binding.buttonPerServiceReminders.setOnClickListener { openPerServiceDialog() }

        binding.buttonSave.setOnClickListener { saveRecord() }

        // The ViewModel signals when the form may close; navigation
        // stays in the activity.
        form.finishLive.observe(this) { if (it) ServiceRecordFinishAction(this)() }

        binding.buttonDelete.setOnClickListener {
            // Null in new mode, so a tap does nothing there.
            val rec = existingRecord ?: return@setOnClickListener
            // The flow deletes the record alone through ServiceDeleteRecordAction (or the linked
            // intake with it), then closes the screen.
            IntakeDeleteFlow.confirmAndDeleteRecord(this, rec, ServiceDeleteRecordAction(this, rec)) {
                Toast.makeText(this, "سابقه خدمت حذف شد", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /**
     * selectVehicle maps the wanted id to a spinner index, then installs the listener that keeps
     * selectedVehicleId in step with the user's choice.
     */
    private fun selectVehicle(fallbackId: Long) {
        // Prefer the ViewModel-held vehicle id (survives a restore),
        // else the fallback id.
        val targetIdx = FormStateRules.vehicleIndex(
            vehicles.map { it.id }, selectedVehicleId, fallbackId)
        // An index of -1 means neither id is in the list. The spinner keeps its default position
        // and selectedVehicleId keeps its old value.
        if (targetIdx >= 0) {
            binding.spinnerVehicle.setSelection(targetIdx)
            selectedVehicleId = vehicles[targetIdx].id
        }
        binding.spinnerVehicle.onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                    // Bounds check so a position outside the list never indexes the vehicle list.
                    if (position >= 0 && position < vehicles.size) {
                        selectedVehicleId = vehicles[position].id
                    }
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
            }
    }

    override fun onDestroy() {
        // Runs only when the activity is destroyed without finishing, such as on rotation, while
        // the ViewModel and its save state live on.
        if (!isFinishing) form.abandonPendingSave()
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    // Faults / reminders logic
    // ------------------------------------------------------------------

    fun updateFaultsText() {
        // Shows a placeholder when nothing is chosen. It then always re-evaluates the reminder
        // section, since that depends on the same list.
        binding.textSelectedFaults.text = if (selectedFaults.isEmpty()) "هنوز خرابی‌ای انتخاب نشده" else selectedFaults.joinToString(FAULT_SEPARATOR)
        updateReminderEligibilityNote()
    }

    /**
     * Splits the screen into two states. With no periodic faults, the reminder controls are hidden
     * and the mode is forced to "NONE". With at least one, the periodic list is shown and the mode
     * controls are enabled.
     */
    private fun updateReminderEligibilityNote() {
        val periodic = PeriodicServiceCatalog.periodicOnes(this, selectedFaults)
        val alreadyReminding = periodic.isNotEmpty()
        binding.buttonPerServiceReminders.visibility =
            if (periodic.size >= 2) android.view.View.VISIBLE else android.view.View.GONE
        updatePerServiceButtonLabel()

        if (!alreadyReminding) {
            binding.textReminderNote.visibility =
                if (selectedFaults.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
            if (selectedFaults.isNotEmpty()) {
                binding.textReminderNote.text = "ℹ️ این خدمات جزو سرویس‌های ادواری نیستند؛ یادآوری خودکار برایشان ساخته نمی‌شود."
                binding.textReminderNote.setTextColor(
                    ContextCompat.getColor(this, R.color.asa_text_secondary)
                )
            }
            binding.layoutServiceOdometer.visibility = android.view.View.VISIBLE
            binding.textReminderModeLabel.visibility = android.view.View.GONE
            binding.radioReminderMode.visibility = android.view.View.GONE
            binding.layoutDueMileage.visibility = android.view.View.GONE
            binding.textDueMileageResult.visibility = android.view.View.GONE
            binding.editReminderMonths.visibility = android.view.View.GONE
            binding.buttonDueDate.visibility = android.view.View.GONE
            // Stored as "NONE" so that a later switch back to periodic faults triggers the DATE
            // default below.
            reminderMode = "NONE"
            return
        }

        binding.textReminderNote.visibility = android.view.View.VISIBLE
        binding.textReminderNote.text = "🔔 یادآوری دوره‌ای برای این موارد فعال است: ${periodic.joinToString("، ")}"
        binding.textReminderNote.setTextColor(
            ContextCompat.getColor(this, R.color.st_ready)
        )

        binding.layoutServiceOdometer.visibility = android.view.View.VISIBLE
        binding.textReminderModeLabel.visibility = android.view.View.VISIBLE
        binding.radioReminderMode.visibility = android.view.View.VISIBLE

        // Coming from the non-periodic state, the mode becomes DATE and the matching radio is
        // checked, so the mode controls never appear with nothing selected.
        if (reminderMode == "NONE") {
            reminderMode = "DATE"
            binding.radioDate.isChecked = true
        }
        updateReminderModeUi()
    }

    /** Combines the record's own reminder with its extra per-service reminders. */
    private fun specsOf(rec: ServiceRecord, extras: List<ServiceReminder>):
            List<ReminderSpecs.Spec> {
        // Record reminder plus extras. With a blank name and no extras, nothing is returned.
        if (rec.reminderServiceName.isBlank() && extras.isEmpty()) return emptyList()
        // The record's own reminder counts only with a non-blank name and a mode other than
        // "NONE". A record with name and DATE mode plus two extra reminders yields three specs,
        // the record's first.
        val legacy = if (rec.reminderServiceName.isNotBlank() && rec.reminderMode != "NONE") {
            listOf(ReminderSpecs.Spec(rec.reminderServiceName, rec.reminderMode,
                rec.reminderMonths, rec.dueDate, rec.dueMileageKm))
        } else emptyList()
        return legacy + extras.map { it.toSpec() }
    }

    private fun updatePerServiceButtonLabel() {
        val specs = perServiceSpecs
        // Null shows the default label. Otherwise every chosen spec is formatted and joined with "
        // · ".
        binding.buttonPerServiceReminders.text = if (specs == null) {
            "یادآوری جداگانه برای هر خدمت"
        } else {
            "یادآوری جداگانه: " + specs.joinToString(" · ", transform = ServiceButtonLabelFormatter)
        }
    }

    private fun openPerServiceDialog() {
        val periodic = PeriodicServiceCatalog.periodicOnes(this, selectedFaults)
        // Same threshold as the button's visibility, so a stale tap after faults change does
        // nothing.
        if (periodic.size < 2) return
        val nowOdometer = ThousandSeparatorWatcher.readValue(binding.editServiceOdometer)
        // Seed from the current selections, else the loaded record's reminders.
        val seedSpecs = perServiceSpecs ?: loadedSpecs

        PerServiceReminderDialog.show(
            this,
            periodic,
            nowOdometer,
            seedSpecs,
        ) { newOdo, specs ->
            perServiceSpecs = specs
            // The dialog can return a new odometer. Only a positive value overwrites the field, so
            // 0 keeps what was typed.
            if (newOdo > 0) {
                ThousandSeparatorWatcher.setValue(binding.editServiceOdometer, newOdo)
            }
            updatePerServiceButtonLabel()
            Toast.makeText(this, "این خدمت با یادآوری جداگانه هر خدمت ذخیره می‌شود", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateReminderModeUi() {
        // Returns early when no reminder applies, so reminder controls hidden by
        // updateReminderEligibilityNote stay hidden.
        if (!PeriodicServiceCatalog.shouldCreateReminder(this, selectedFaults)) return
        // DATE shows months and due date, MILEAGE shows the due mileage, and DATE_AND_MILEAGE
        // shows both.
        val useDate = reminderMode == "DATE" || reminderMode == "DATE_AND_MILEAGE"
        val useMileage = reminderMode == "MILEAGE" || reminderMode == "DATE_AND_MILEAGE"
        binding.editReminderMonths.visibility = if (useDate) android.view.View.VISIBLE else android.view.View.GONE
        binding.buttonDueDate.visibility = if (useDate) android.view.View.VISIBLE else android.view.View.GONE
        binding.layoutDueMileage.visibility = if (useMileage) android.view.View.VISIBLE else android.view.View.GONE
        if (useMileage) {
            updateDueMileagePreview()
        } else {
            binding.textDueMileageResult.visibility = android.view.View.GONE
        }
    }

    /** Renders the pre-authored snapshot as read-only blocks; returns false when there is nothing to show. */
    private fun renderSnapshot(rec: ServiceRecord): Boolean {
        // The money flag is passed to the parser, so hidden roles get sections without money
        // lines.
        val sections = ServiceHistorySnapshot.parseSections(rec.snapshotJson, showMoney)
        if (sections.isEmpty()) return false
        val density = resources.displayMetrics.density
        // The container is cleared before rebuilding, so repeated binds do not stack duplicate
        // sections.
        binding.layoutSnapshotSection.removeAllViews()
        binding.layoutSnapshotSection.visibility = android.view.View.VISIBLE
        for (sec in sections) {
            val title = TextView(this).apply {
                text = sec.title; textSize = 14f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@AddEditServiceActivity, R.color.asa_text_primary))
                // Padding is given in dp and converted with the screen density. At density 2.0, 14
                // dp becomes 28 px.
                setPadding(0, (14 * density).toInt(), 0, (6 * density).toInt())
            }
            binding.layoutSnapshotSection.addView(title)
            val body = TextView(this).apply {
                text = sec.lines.joinToString("\n"); textSize = 12.5f; setLineSpacing(0f, 1.35f)
                setTextColor(ContextCompat.getColor(this@AddEditServiceActivity, R.color.asa_text_secondary))
                setBackgroundResource(R.drawable.bg_stat_pill)
                val p = (12 * density).toInt(); setPadding(p, p, p, p)
            }
            binding.layoutSnapshotSection.addView(body)
        }
        return true
    }

    /** Shows a brief summarized invoice block for the linked intake. */
    private fun loadInvoiceSummary(intake: Intake) {
        val db = AppDatabase.getInstance(application)
        lifecycleScope.launch {
            val repairDao = db.repairWorkDao()
            val ops = repairDao.getOperationsSync(intake.id)
            val parts = repairDao.getPartsSync(intake.id)
            val extras = repairDao.getExtraCostsSync(intake.id)

            // Totals are computed before the money gate. Example: labor 300,000, parts 2 × 50,000,
            // extras 20,000 and intake labor 80,000 give a final 500,000.
            val servicesTotal = ops.sumOf { it.laborCost }
            // Each part's price times quantity is converted to Long before summing.
            val partsTotal = parts.sumOf { (it.unitPrice * it.quantity).toLong() }
            val extrasTotal = extras.sumOf { it.amount }
            val finalAmount = servicesTotal + partsTotal + extrasTotal + intake.laborCost

            // Money gate, as on the snapshot path.
            if (!showMoney) return@launch
            // A full breakdown appears when the total counts as recorded or an invoice PDF exists.
            // Otherwise a single "not recorded" line is shown.
            if (!FinancePolicy.isUnrecorded(finalAmount)
                || intake.invoicePdfPath.isNotEmpty()) {
                // The US locale gives comma grouping with Latin digits, so 500000 prints as
                // "500,000".
                val nf = NumberFormat.getNumberInstance(Locale.US)
                val lines = mutableListOf<String>()
                // Only positive totals get a line, so zero categories are left out.
                if (servicesTotal > 0) lines.add("جمع خدمات: ${nf.format(servicesTotal)} تومان")
                if (partsTotal > 0) lines.add("جمع قطعات (${parts.size} قلم): ${nf.format(partsTotal)} تومان")
                if (extrasTotal > 0) lines.add("هزینه‌های جانبی: ${nf.format(extrasTotal)} تومان")
                if (intake.laborCost > 0) lines.add("دستمزد: ${nf.format(intake.laborCost)} تومان")
                if (finalAmount > 0) lines.add("مبلغ نهایی: ${nf.format(finalAmount)} تومان")
                if (intake.invoicePdfPath.isNotEmpty()) lines.add("✓ فاکتور PDF صادر شده است")

                binding.layoutInvoiceSection.visibility = android.view.View.VISIBLE
                binding.textInvoiceSummary.text = lines.joinToString("\n")
            } else {
                binding.layoutInvoiceSection.visibility = android.view.View.VISIBLE
                binding.textInvoiceSummary.text = "مبلغ ثبت نشده"
            }
        }
    }

    /** Binds the read-only archive section — reopen entry
     *  (eligibility-gated) and the acknowledged-warnings audit list. */
    private suspend fun bindArchiveSection(intake: Intake) {
        val db = AppDatabase.getInstance(application)
        // The section stays hidden when the intake can neither be reopened nor has any
        // acknowledged warnings.
        val canReopen = IntakeReopenLogic.canReopen(intake.status)
        val acks = db.warningDao().acksForIntake(intake.id)
        if (!canReopen && acks.isEmpty()) return

        binding.layoutArchiveSection.visibility = android.view.View.VISIBLE

        binding.buttonReopenArchived.visibility =
            if (canReopen && showMoney) android.view.View.VISIBLE else android.view.View.GONE
        binding.buttonReopenArchived.setOnClickListener {
            // After a reopen, recreate() rebuilds the screen so every section reflects the new
            // intake status.
            IntakeReopenFlow.start(this, intake) { recreate() }
        }

        // Cleared first so a second bind does not duplicate the acknowledgement cards.
        binding.layoutAcks.removeAllViews()
        if (acks.isNotEmpty()) {
            binding.layoutAcksSection.visibility = android.view.View.VISIBLE
            WarningAckViews.blocks(this, acks).forEach { card ->
                binding.layoutAcks.addView(card)
            }
        } else {
            binding.layoutAcksSection.visibility = android.view.View.GONE
        }
    }

    /** Queries repair photos from the intake linked to this record and shows thumbnails. */
    private fun loadRepairPhotos(recordId: Long) {
        val db = AppDatabase.getInstance(application)
        lifecycleScope.launch {
            // Without a linked intake, the archive section, invoice summary and photos are all
            // skipped.
            val intake = db.intakeDao().getByServiceRecordId(recordId)
            if (intake == null) return@launch
            bindArchiveSection(intake)
            // If the record has no snapshot, fall back to a summarized invoice block (money-gated)
            if (existingRecord?.snapshotJson.isNullOrEmpty()) {
                loadInvoiceSummary(intake)
            }
            val photos = db.repairWorkDao().getPhotosSync(intake.id)
            if (photos.isEmpty()) return@launch

            binding.layoutRepairPhotosSection.visibility = android.view.View.VISIBLE
            binding.layoutRepairPhotos.removeAllViews()
            val density = resources.displayMetrics.density

            // The path and label lists are parallel and indexed like the rows. The viewer receives
            // both whole lists plus the tapped row's index.
            val pathList = ArrayList<String>(photos.map { it.photoUri })
            // The label is the stage label, followed by " — " and the description when the
            // description is not empty.
            val labelList = ArrayList<String>(photos.map { p ->
                listOfNotNull(RepairPhotoStage.valueOf(p.stage).label, p.description.ifEmpty { null })
                    .joinToString(" — ")
            })

            photos.forEachIndexed { idx, photo ->
                val row = android.widget.LinearLayout(this@AddEditServiceActivity).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setPadding(0, (6 * density).toInt(), 0, (6 * density).toInt())
                }
                val imageView = ImageView(this@AddEditServiceActivity).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        (56 * density).toInt(), (56 * density).toInt()
                    )
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // A path that exists in repair photo storage is loaded as a file. Anything
                    // else is parsed as a URI, and any failure shows the launcher logo instead.
                    try {
                        if (RepairPhotoStorage.exists(photo.photoUri)) {
                            setImageURI(android.net.Uri.fromFile(java.io.File(photo.photoUri)))
                        } else {
                            setImageURI(android.net.Uri.parse(photo.photoUri))
                        }
                    } catch (_: Exception) { setImageResource(R.drawable.ic_launcher_logo) }
                }
                row.addView(imageView)

                val labelView = TextView(this@AddEditServiceActivity).apply {
                    text = labelList[idx]
                    textSize = 12f
                    setPadding((10 * density).toInt(), 0, 0, 0)
                    setTextColor(ContextCompat.getColor(this@AddEditServiceActivity, R.color.asa_text_secondary))
                }
                row.addView(labelView)

                row.isClickable = true
                row.setOnClickListener {
                    val intent = Intent(this@AddEditServiceActivity, PhotoViewerActivity::class.java).apply {
                        putStringArrayListExtra("photo_paths", pathList)
                        putStringArrayListExtra("photo_labels", labelList)
                        putExtra("start_index", idx)
                    }
                    startActivity(intent)
                }
                binding.layoutRepairPhotos.addView(row)
            }
        }
    }

    /**
     * Restores the UI from ServiceFormViewModel after rotation or
     * process death (vehicle binding handled by the caller's
     * selectVehicle).
     */
    private fun restoreEditUi(rec: ServiceRecord) {
        // Read-only views are rebuilt from the record, while editable values stay as the ViewModel
        // holds them.
        bindRecordViews(rec)
        // Any mode other than MILEAGE or DATE_AND_MILEAGE checks the DATE radio.
        when (reminderMode) {
            "MILEAGE" -> binding.radioMileage.isChecked = true
            "DATE_AND_MILEAGE" -> binding.radioDateMileage.isChecked = true
            else -> binding.radioDate.isChecked = true
        }
        // Refreshes the fault text and reminder section from the restored faults before the date
        // labels.
        updateFaultsText()
        updateDateButtonLabels()
    }

    /** Shared bind of the read-only record views (fill + restore). */
    private fun bindRecordViews(rec: ServiceRecord) {
        // Snapshot sections come first, and the paid-amount block is appended after them in the
        // same container.
        renderSnapshot(rec)
        // Paid amount block (money-gated).
        if (showMoney && rec.amountPaid > 0) {
            val tv = TextView(this).apply {
                text = "مبلغ پرداختی"; textSize = 14f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(context, R.color.asa_text_primary))
                setPadding(0, (14 * resources.displayMetrics.density).toInt(), 0, (6 * resources.displayMetrics.density).toInt())
            }
            val value = TextView(this).apply {
                text = NumberFormat.getNumberInstance(Locale.US).format(rec.amountPaid) + " تومان"
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.asa_text_secondary))
                setBackgroundResource(R.drawable.bg_stat_pill)
                val p = (12 * resources.displayMetrics.density).toInt(); setPadding(p, p, p, p)
            }
            binding.layoutSnapshotSection.addView(tv)
            binding.layoutSnapshotSection.addView(value)
        }
        // Starts the asynchronous intake lookup that fills the archive, invoice and photo
        // sections.
        loadRepairPhotos(rec.id)
        // Money gate
        if (rec.snapshotJson.isNotEmpty() || !showMoney) {
            binding.layoutAmountPaid.visibility = android.view.View.GONE
        }
    }

    private fun fillFields(rec: ServiceRecord) {
        bindRecordViews(rec)
        // Zero values leave the field empty instead of showing "0".
        binding.editWarranty.setText(if (rec.warrantyMonths > 0) rec.warrantyMonths.toString() else "")
        binding.editReminderMonths.setText(if (rec.reminderMonths > 0) rec.reminderMonths.toString() else "")

        ThousandSeparatorWatcher.setValue(binding.editServiceOdometer, rec.serviceOdometerKm)
        // Money gate
        if (rec.snapshotJson.isNotEmpty() || !showMoney) {
            binding.layoutAmountPaid.visibility = android.view.View.GONE
        } else if (rec.amountPaid > 0) {
            ThousandSeparatorWatcher.setValue(binding.editAmountPaid, rec.amountPaid)
        }
        // The field holds the interval, not the absolute reading. A due mileage of 55,000 with an
        // odometer of 50,000 shows 5,000, and a non-positive difference leaves it empty.
        val diff = rec.dueMileageKm - rec.serviceOdometerKm
        if (rec.dueMileageKm > 0 && diff > 0) {
            ThousandSeparatorWatcher.setValue(binding.editDueMileage, diff)
        } else {
            binding.editDueMileage.setText("")
        }

        binding.editNote.setText(rec.note)

        // A record with an empty stored mode falls back to DATE if it has a due date, else NONE.
        reminderMode = rec.reminderMode.ifEmpty { if (rec.dueDate > 0) "DATE" else "NONE" }
        when (reminderMode) {
            "MILEAGE" -> binding.radioMileage.isChecked = true
            "DATE_AND_MILEAGE" -> binding.radioDateMileage.isChecked = true
            else -> binding.radioDate.isChecked = true
        }

        // Splits the stored serviceType back into faults, trimming each piece and dropping empty
        // ones.
        selectedFaults = if (rec.serviceType.isNotEmpty()) rec.serviceType.split(FAULT_SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() } else emptyList()
        updateFaultsText()

        // Assigned after the months text is set, so the stored due date replaces anything the
        // months watcher computed.
        serviceDateMillis = rec.serviceDate
        dueDateMillis = rec.dueDate
        updateDateButtonLabels()
    }

    // ------------------------------------------------------------------
    // Mileage & date helpers
    // ------------------------------------------------------------------

    private fun updateDueMileagePreview() {
        val serviceOdo = ThousandSeparatorWatcher.readValue(binding.editServiceOdometer)
        val interval = ThousandSeparatorWatcher.readValue(binding.editDueMileage)
        val fmt = NumberFormat.getNumberInstance(Locale.US)
        // The preview is hidden in modes that do not use mileage, whatever the fields contain.
        if (reminderMode != "MILEAGE" && reminderMode != "DATE_AND_MILEAGE") {
            binding.textDueMileageResult.visibility = android.view.View.GONE
            return
        }
        // With both values set, the preview shows odometer plus interval: 50,000 and 5,000 give
        // 55,000. With only an interval, it asks for the odometer.
        if (interval > 0 && serviceOdo > 0) {
            binding.textDueMileageResult.text = "سرویس بعدی: ${fmt.format(serviceOdo + interval)} کیلومتر (کیلومتر این خدمت: ${fmt.format(serviceOdo)})"
            binding.textDueMileageResult.visibility = android.view.View.VISIBLE
        } else if (interval > 0) {
            binding.textDueMileageResult.text = "برای محاسبه، کیلومتر خودرو هنگام این خدمت را وارد کنید"
            binding.textDueMileageResult.visibility = android.view.View.VISIBLE
        } else {
            binding.textDueMileageResult.visibility = android.view.View.GONE
        }
    }

    private fun recomputeDueDateFromMonths() {
        // Text that is not a number counts as 0, which leaves the current due date unchanged.
        val months = binding.editReminderMonths.text.toString().toIntOrNull() ?: 0
        // Needs both a positive month count and a service date, so clearing the months never
        // clears an existing due date.
        if (months > 0 && serviceDateMillis > 0) {
            val cal = Calendar.getInstance().apply { timeInMillis = serviceDateMillis }
            // Calendar clamps the day of month when adding months, so January 31 plus one month
            // lands on the last day of February.
            cal.add(Calendar.MONTH, months)
            dueDateMillis = cal.timeInMillis
            updateDateButtonLabels()
        }
    }

    private fun pickServiceDate() {
        // The picker opens at the current service date, or with no preset when it is unset. After
        // a pick, the due date is recomputed from the months.
        PersianDatePickerHelper.show(
            this,
            if (serviceDateMillis > 0) serviceDateMillis else null
        ) { millis -> serviceDateMillis = millis; updateDateButtonLabels(); recomputeDueDateFromMonths() }
    }

    private fun pickDueDate() {
        PersianDatePickerHelper.show(
            this,
            when { dueDateMillis > 0 -> dueDateMillis; serviceDateMillis > 0 -> serviceDateMillis; else -> null }
        ) { millis -> dueDateMillis = millis; updateDateButtonLabels() }
    }

    private fun updateDateButtonLabels() {
        binding.buttonServiceDate.text = "تاریخ انجام خدمت: ${PersianDateUtils.format(serviceDateMillis)}"
        binding.buttonDueDate.text = if (dueDateMillis > 0) "سررسید یادآوری: ${PersianDateUtils.format(dueDateMillis)}" else getString(R.string.hint_due_date)
        // A due date earlier than now shows the note that past-due history gets no automatic
        // message.
        if (dueDateMillis > 0 && dueDateMillis < System.currentTimeMillis()) {
            binding.textHistoricalNote.visibility = android.view.View.VISIBLE
            binding.textHistoricalNote.text = "این تاریخ سررسید در گذشته است. چون این یک سابقه قدیمی است، پیامک یا اعلان خودکار برایش ارسال نمی‌شود؛ فقط در بخش «سررسیدهای گذشته» نمایش داده می‌شود تا خودتان تصمیم بگیرید."
        } else {
            binding.textHistoricalNote.visibility = android.view.View.GONE
        }
    }

    private fun generateOrViewHistoryPdf() {
        // Money surface: roles without money visibility never reach the PDF path.
        if (!showMoney) return
        val rec = existingRecord ?: return
        val db = AppDatabase.getInstance(application)
        lifecycleScope.launch {
            val intake = db.intakeDao().getByServiceRecordId(rec.id)
            // The record's own PDF path is preferred, with the linked intake's path as the
            // fallback.
            val cachedPath = rec.invoicePdfPath.ifEmpty { intake?.invoicePdfPath ?: "" }
            // An existing cached file is opened directly, without the entitlement check or
            // regeneration.
            if (cachedPath.isNotEmpty() && PdfFileHelper.exists(this@AddEditServiceActivity, cachedPath)) {
                PdfFileHelper.view(this@AddEditServiceActivity, cachedPath)
                return@launch
            }
            if (!EntitlementManager.requireFeature(
                    this@AddEditServiceActivity, EntitlementManager.Feature.INVOICING)) return@launch
            Toast.makeText(this@AddEditServiceActivity, "در حال ساخت فاکتور...", Toast.LENGTH_SHORT).show()
            val data = PdfInvoiceDataFactory
                .fromServiceRecord(this@AddEditServiceActivity, rec, intake)
            // PDF generation runs on the IO dispatcher, and a null path means it failed.
            val path = withContext(Dispatchers.IO, HistoryPdfPath(this@AddEditServiceActivity, data))
            if (path == null) {
                Toast.makeText(this@AddEditServiceActivity, "ساخت فاکتور ممکن نشد", Toast.LENGTH_LONG).show()
                return@launch
            }
            // The new path and invoice number are stored in the database and in existingRecord, so
            // the next tap opens the cached file.
            val updated = rec.copy(invoicePdfPath = path, invoiceNumber = data.invoiceNumber)
            db.serviceRecordDao().update(updated)
            existingRecord = updated
            PdfFileHelper.view(this@AddEditServiceActivity, path)
        }
    }

    private fun saveRecord() {
        if (vehicles.isEmpty()) {
            Toast.makeText(this, "این مشتری هنوز خودرویی ندارد", Toast.LENGTH_SHORT).show()
            return
        }
        // The vehicle is taken from the spinner's current position, which overrides the ViewModel
        // value just before saving.
        val idx = binding.spinnerVehicle.selectedItemPosition
        if (idx < 0 || idx >= vehicles.size) {
            Toast.makeText(this, "یک خودرو انتخاب کنید", Toast.LENGTH_SHORT).show()
            return
        }
        selectedVehicleId = vehicles[idx].id

        if (selectedFaults.isEmpty()) {
            Toast.makeText(this, "حداقل یک خرابی انتخاب کنید", Toast.LENGTH_SHORT).show()
            return
        }
        // Offline save gate for limited roles.
        val offline = FormStateRules.blockSaveOffline(
            RoleGuard.isLimited(this), RoleGuard.isOnline(this))
        if (offline) {
            Toast.makeText(this, "برای ثبت اطلاعات اتصال اینترنت لازم است؛ فرم نگه داشته شد",
                Toast.LENGTH_LONG).show()
            return
        }
        val serviceType = selectedFaults.joinToString(FAULT_SEPARATOR)
        val warranty = binding.editWarranty.text.toString().toIntOrNull() ?: 0
        var months = binding.editReminderMonths.text.toString().toIntOrNull() ?: 0
        val note = binding.editNote.text.toString().trim()

        serviceOdometerKm = ThousandSeparatorWatcher.readValue(binding.editServiceOdometer)
        val mileageInterval = ThousandSeparatorWatcher.readValue(binding.editDueMileage)
        // Stored as an absolute reading, and 0 unless both the interval and the odometer are
        // positive.
        dueMileageKm = if (mileageInterval > 0 && serviceOdometerKm > 0) serviceOdometerKm + mileageInterval else 0

        val shouldCreateReminder = PeriodicServiceCatalog.shouldCreateReminder(this, selectedFaults)
        // Keep only per-service specs whose service is still among the
        // final periodic faults.
        val periodicNames = PeriodicServiceCatalog.periodicOnes(this, selectedFaults)
            .map { WarningLogic.normalizeName(it) }.toSet()
        val finalSpecs = perServiceSpecs
            ?.filter { WarningLogic.normalizeName(it.serviceName) in periodicNames }
            .orEmpty()
        // With reminders enabled and at least one surviving per-service spec, the specs are split
        // into one record-level spec plus extras. Otherwise the pair is (null, empty).
        val (multiSpecLegacy, extraSpecs) =
            if (shouldCreateReminder && finalSpecs.isNotEmpty())
                ReminderSpecs.split(finalSpecs)
            else null to emptyList()

        // Mode-based checks apply only in single-reminder mode. With per-service specs, the specs
        // supply every value.
        if (shouldCreateReminder && multiSpecLegacy == null) {
            if (reminderMode == "NONE") {
                reminderMode = "DATE"
            }

            // Only pure DATE mode stops the save when there is neither a due date nor a month
            // count. DATE_AND_MILEAGE continues.
            if ((reminderMode == "DATE" || reminderMode == "DATE_AND_MILEAGE") && dueDateMillis <= 0 && months <= 0) {
                if (reminderMode == "DATE") {
                    Toast.makeText(this, "تاریخ سررسید سرویس را تعیین کنید", Toast.LENGTH_SHORT).show()
                    return
                }
            }
            // Likewise, only pure MILEAGE mode stops the save for a missing due mileage.
            if ((reminderMode == "MILEAGE" || reminderMode == "DATE_AND_MILEAGE") && dueMileageKm <= 0) {
                if (reminderMode == "MILEAGE") {
                    Toast.makeText(this, "کیلومتر سرویس بعدی را تعیین کنید", Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }

        // One-shot save gate, taken after validation so invalid taps
        // never burn it.
        if (!form.gate.begin()) return

        // Months come from the record-level spec, or are zeroed when the reminder does not use a
        // date.
        if (multiSpecLegacy != null) {
            months = multiSpecLegacy.months
        } else if (!shouldCreateReminder || (reminderMode != "DATE" && reminderMode != "DATE_AND_MILEAGE")) {
            months = 0
        }

        // The due date, due mileage and mode follow the same choice: spec values first, then
        // single-mode values, then zero or "NONE".
        val dueDate = if (multiSpecLegacy != null) multiSpecLegacy.dueDate
                      else if (shouldCreateReminder && (reminderMode == "DATE" || reminderMode == "DATE_AND_MILEAGE")) dueDateMillis
                      else 0L

        val dueMileage = if (multiSpecLegacy != null) multiSpecLegacy.dueMileageKm
                         else if (shouldCreateReminder && (reminderMode == "MILEAGE" || reminderMode == "DATE_AND_MILEAGE")) dueMileageKm
                         else 0L

        val saveMode = if (multiSpecLegacy != null) multiSpecLegacy.mode
                       else if (shouldCreateReminder) reminderMode
                       else "NONE"

        val currentVehicle = vehicles.find { it.id == selectedVehicleId }
        // When the vehicle is not found, the odometer typed for this service stands in as the
        // current mileage.
        val vCurrentMileage = currentVehicle?.currentMileage ?: serviceOdometerKm

        // Due date from now on, or a due mileage above the current reading, counts as pending. A
        // due mileage of 55,000 with a current reading of 52,000 is pending.
        val timeHit = dueDate > 0 && dueDate >= System.currentTimeMillis()
        val mileageHit = dueMileage > 0 && vCurrentMileage < dueMileage
        val hasDueData = dueDate > 0 || dueMileage > 0
        val now = System.currentTimeMillis()
        // Whether the saved reminder is still pending.
        val willSendForSaved = if (multiSpecLegacy != null) {
            ReminderSpecs.isPending(multiSpecLegacy,
                now, vCurrentMileage)
        } else {
            shouldCreateReminder && hasDueData && (timeHit || mileageHit)
        }

        // The reminder service name comes from the spec. Otherwise a reminder-bearing record keeps
        // its stored name, and new records save an empty name.
        val sName = if (multiSpecLegacy != null) {
            multiSpecLegacy.serviceName
        } else if (saveMode != "NONE") {
            existingRecord?.reminderServiceName ?: ""
        } else ""

        val arrivedDateMillis = existingRecord?.dueDate ?: 0L
        val arrivedDueMileageKm = existingRecord?.dueMileageKm ?: 0L
        val arrivedReminderMode = existingRecord?.reminderMode ?: ""
        // The sent flag carries over only when the due date, due mileage and mode are all
        // unchanged. Any change makes the reminder eligible to be sent again.
        val preservedReminderSent = if (existingRecord != null) {
            if (dueDate == arrivedDateMillis &&
                dueMileage == arrivedDueMileageKm &&
                saveMode == arrivedReminderMode) {
                existingRecord?.reminderSent ?: false
            } else false
        } else false

        // The typed amount is read only when money is visible and the record has no snapshot.
        // Otherwise the stored amount is kept, which is 0 for a new record.
        val finalAmountPaid = if (showMoney && existingRecord?.snapshotJson.isNullOrEmpty()) {
            ThousandSeparatorWatcher.readValue(binding.editAmountPaid)
        } else existingRecord?.amountPaid ?: 0L

        // recordId is 0 for a new record. The existing syncId is reused, and a fresh random UUID
        // is generated only when there is no record.
        val updatedRecord = ServiceRecord(
            id = recordId,
            vehicleId = selectedVehicleId,
            serviceType = serviceType,
            serviceDate = serviceDateMillis,
            serviceOdometerKm = serviceOdometerKm,
            amountPaid = finalAmountPaid,
            warrantyMonths = warranty,
            reminderMonths = months,
            dueDate = dueDate,
            dueMileageKm = dueMileage,
            reminderMode = saveMode,
            reminderSent = preservedReminderSent,
            notifyEnabled = willSendForSaved,
            note = note,
            invoicePdfPath = existingRecord?.invoicePdfPath ?: "",
            invoiceNumber = existingRecord?.invoiceNumber ?: "",
            snapshotJson = existingRecord?.snapshotJson ?: "",
            reminderServiceName = sName,
            syncId = existingRecord?.syncId ?: UUID.randomUUID().toString()
        )

        // The save itself runs on the ViewModel scope.
        form.persist(updatedRecord, recordId, linkedIntakeId,
            shouldCreateReminder, extraSpecs, now, vCurrentMileage)
    }
}

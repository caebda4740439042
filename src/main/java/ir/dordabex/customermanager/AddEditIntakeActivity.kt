/*
 * Creates a new vehicle intake for a customer, or edits an existing one and moves it through its
 * repair phases. onCreate reads the customer, intake and appointment ids from the intent, then
 * loads the customer, vehicles and any existing intake in a coroutine and fills the vehicle
 * spinner. Save runs saveIntake: it validates the vehicle choice, blocks a second open intake for
 * the same vehicle, builds the Intake and may offer to link a same-day appointment before handing
 * it to form.persist. Results come back through the form's LiveData, which opens an SMS dialog or
 * finishes the activity. State that must survive recreation lives in the IntakeFormViewModel
 * `form`, and openDialog tracks the single dialog shown at a time.
 */
package ir.dordabex.customermanager

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityAddEditIntakeBinding
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddEditIntakeActivity : AppCompatActivity() {

    /**
     * Holds what must outlive activity recreation: the selected vehicle id, intake date, linked
     * appointment id, the save and next-phase gates, and the SMS dialog flags.
     */
    internal val form: IntakeFormViewModel by viewModels()
    internal lateinit var binding: ActivityAddEditIntakeBinding
    private lateinit var viewModel: CustomerViewModel

    private var customerId: Long = 0L
    /**
     * Spinner position p maps to vehicles[p - vehicleOffset]. vehicleOffset is 1 when a
     * placeholder row sits at position 0, so position 2 then means vehicles[1].
     */
    internal var vehicles: List<Vehicle> = emptyList()
    internal var vehicleOffset = 0

    /**
     * A negative form value means the intent has not been read yet, which onCreate checks. The
     * getter clamps it to 0, so -1 reads as 0 and callers only ever see 0 for no appointment.
     */
    internal var linkedAppointmentId: Long
        get() = form.linkedAppointmentId.coerceAtLeast(0L)
        set(value) { form.linkedAppointmentId = value }

    /**
     * 0 means a new intake is being created, and any other value is the id of the intake being
     * edited. Several branches depend on this.
     */
    internal var intakeId = 0L
    private var existingIntake: Intake? = null
    internal var intakeDateMillis: Long
        get() = form.intakeDateMillis
        set(value) { form.intakeDateMillis = value }

    /**
     * 0 means no earlier delivered mileage is known, and updateMileageDiff then hides the
     * difference line.
     */
    private var lastKnownMileage: Long = 0L
    /**
     * At most one dialog is tracked. The LiveData observers only open a new SMS dialog while this
     * is null, so a recreated activity does not show the same dialog twice.
     */
    private var openDialog: Dialog? = null
    /**
     * Saved by sendSms when SEND_SMS still has to be granted, and run by the permission callback
     * once it is granted.
     */
    private var pendingSmsAction: (() -> Unit)? = null

    /**
     * After a vehicle is added from here, its id goes into the form and the activity is recreated.
     * onCreate then reloads the vehicle list and selects the new vehicle through form.vehicleId.
     */
    private val addVehicleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val newId = result.data?.getLongExtra("new_vehicle_id", 0L) ?: 0L
        // Both an OK result and a positive id are required. A cancelled screen or a missing extra
        // leaves the current selection untouched.
        if (result.resultCode == RESULT_OK && newId > 0L) {
            form.vehicleId = newId
            recreate()
        }
    }

    private fun smsPermissionDeniedAction(): () -> Unit = {
        Toast.makeText(this, "اجازه ارسال پیامک داده نشد", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun intakeDeletedAction(): () -> Unit = { finish() }

    private fun intakeDatePickedAction(): (Long) -> Unit = { millis ->
        intakeDateMillis = millis
        binding.buttonIntakeDate.text = "تاریخ ثبت پذیرش: " + PersianDateUtils.format(intakeDateMillis)
    }

    /**
     * The confirm button reopens this screen on the intake that is already open instead of
     * creating a new one. A null intake does nothing.
     */
    private fun saveIntakeConfirmAction(intake: Intake?): () -> Unit = {
        if (intake != null) {
            startActivity(
                Intent(this, AddEditIntakeActivity::class.java)
                    .putExtra("customer_id", intake.customerId)
                    .putExtra("intake_id", intake.id)
            )
            finish()
        }
    }

    /**
     * A yes answer copies the appointment id into the intake before persisting. A no answer
     * persists the intake unchanged.
     */
    private fun appointmentLinkAction(appt: Appointment, current: Intake, vehicleId: Long, mileage: Long, isNew: Boolean): (Boolean) -> Unit = { linked ->
        persistIntake(if (linked) current.copy(linkedAppointmentId = appt.id) else current, vehicleId, mileage, isNew)
    }

    /**
     * Runs when the link dialog closes. If no option was recorded in ref, the gate taken in
     * saveIntake is marked failed so the save is not left pending.
     */
    private fun askLinkAction(ref: Ref.BooleanRef): () -> Unit = {
        openDialog = null
        if (!ref.element) form.gate.fail()
    }

    /**
     * Only an exact match with one of the two option strings counts. The choice is written to ref
     * before onDecided runs, so the dismissal handler can tell that a decision was made.
     */
    private fun askLinkDecisionAction(
        yesOption: String,
        ref: Ref.BooleanRef,
        onDecided: (Boolean) -> Unit,
        noOption: String
    ): (String) -> Unit = { choice ->
        if (choice == yesOption) {
            ref.element = true
            onDecided(true)
        } else if (choice == noOption) {
            ref.element = true
            onDecided(false)
        }
    }

    private fun sendPreparedSmsAction(customer: Customer, message: String): () -> Unit = { sendSms(customer, message) }

    private fun sendReadySmsAction(input: EditText, customer: Customer): () -> Unit = { sendSms(customer, input.text.toString()) }

    /**
     * Builds the send action that sendSms either runs at once or defers until the permission
     * result arrives.
     */
    private fun smsAction(message: String, customer: Customer): () -> Unit = AddEditIntakeActivitySendSms(message, this, customer)

    /**
     * Selecting the placeholder gives realIndex -1 and is ignored. A real vehicle resets the
     * last-visit display, and only a new intake loads that vehicle's history.
     */
    private fun vehicleSelectedListener(): AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // With vehicleOffset 1, position 0 (the placeholder) gives -1 and position 1 gives
            // vehicles[0].
            val realIndex = position - vehicleOffset
            if (realIndex in vehicles.indices) {
                form.vehicleId = vehicles[realIndex].id
                lastKnownMileage = 0L
                binding.textLastVisitInfo.visibility = View.GONE
                binding.textMileageDiff.visibility = View.GONE

                if (intakeId == 0L) {
                    val vId = vehicles[realIndex].id
                    loadLastVisitInfo(vId)
                }
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate may already have finished the activity, for example through an app-level
        // check. Returning early skips inflating and loading for a screen that is closing.
        if (isFinishing) return
        binding = ActivityAddEditIntakeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "پذیرش خودرو", true)
        title = "ثبت پذیرش"

        viewModel = ViewModelProvider(this).get(CustomerViewModel::class.java)
        customerId = intent.getLongExtra("customer_id", 0L)
        intakeId = intent.getLongExtra("intake_id", 0L)
        // On a restored instance, shouldPrefill decides whether fields are filled from the
        // database or left with the restored view contents.
        val restored = savedInstanceState != null
        val prefill = FormStateRules.shouldPrefill(restored)
        // The appointment id is taken from the intent only once. After that the form value wins on
        // every recreation.
        if (form.linkedAppointmentId < 0) {
            linkedAppointmentId = intent.getLongExtra("appointment_id", 0L)
        }
        // createdIntakeId also counts as edit mode, so a form that has already saved an intake is
        // not checked again as a new reception.
        val isEdit = intakeId != 0L || form.createdIntakeId != 0L

        // ثبت پذیرش جدید به دسترسی پذیرش نیاز دارد
        if (!isEdit && !EntitlementManager.requireReception(this) { finish() }) return

        val preselectId = intent.getLongExtra("preselect_vehicle_id", 0L)
        val extraComplaints = intent.getStringExtra("prefill_complaints")

        // Adds thousand separators to the mileage field. The value is later read back with
        // ThousandSeparatorWatcher.readValue rather than by raw text parsing.
        ThousandSeparatorWatcher.attach(binding.editMileage)

        // فیلد مبلغ بیعانه و نمایش آن به حروف
        if (!RoleGuard.isLimited(this)) {
            // Limited roles never see the deposit field. saveIntake then keeps the stored deposit
            // instead of reading this field.
            ThousandSeparatorWatcher.attachWithWords(binding.editDeposit, binding.textDepositInWords)
        } else {
            binding.layoutDeposit.visibility = View.GONE
            binding.textDepositInWords.visibility = View.GONE
        }

        // لیسنر تقویم تاریخ پذیرش
        binding.buttonIntakeDate.setOnClickListener {
            // A date of 0 counts as unset, so the picker receives null instead of a timestamp.
            val initial = if (intakeDateMillis > 0) intakeDateMillis else null
            PersianDatePickerHelper.show(this, initial, onPicked = intakeDatePickedAction())
        }

        // محاسبه لحظه‌ای کارکرد نسبت به آخرین کیلومتر ثبت‌شده
        binding.editMileage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateMileageDiff()
            }
        })

        // Adding a vehicle is offered only for a new intake with a valid customer id.
        binding.buttonAddVehicle.visibility =
            if (intakeId != 0L || customerId <= 0L) View.GONE else View.VISIBLE
        binding.buttonAddVehicle.setOnClickListener {
            addVehicleLauncher.launch(
                Intent(this, AddEditVehicleActivity::class.java)
                    .putExtra("customer_id", customerId)
                    .putExtra("return_vehicle", true)
            )
        }

        // Loads data in this order: customer, vehicles, existing intake, then spinner setup. The
        // selection listener is assigned only after the initial selection has been set.
        lifecycleScope.launch {
            val customer = AppDatabase.getInstance(application).customerDao()
                .getById(customerId)
            binding.textCustomerName.text = "پذیرش مشتری: ${customer?.name ?: ""}"

            vehicles = AppDatabase.getInstance(application).vehicleDao()
                .getForCustomerSync(customerId)

            // Label choice: the model plus a formatted plate when a plate exists, the model alone
            // when there is no plate, otherwise a fallback that shows the vehicle id.
            val vehicleLabels = vehicles.map { v ->
                val base = VehicleLabels.of(v.model)
                when {
                    v.plateNumber.isNotEmpty() -> "$base (${PlateHelper.displayWithIran(v.plateNumber)})"
                    base.isNotEmpty() -> base
                    else -> "خودرو #${v.id}"
                }
            }.toMutableList()

            // اگر انتخاب خودرو لازم باشد، گزینهٔ خالی در ابتدای فهرست قرار می‌گیرد
            val isNewIntake = intakeId == 0L
            // Decides whether the user must pick a vehicle explicitly, based on new-or-edit
            // status, the customer's vehicle ids, the saved form choice and the intent
            // preselection.
            val needsChoice = FormStateRules.needsVehicleChoice(
                isNew = isNewIntake,
                vehicleIds = vehicles.map { it.id },
                savedId = form.vehicleId,
                preselectId = preselectId
            )
            // This offset must match the placeholder insert below. Both the listener and
            // saveIntake subtract it from the spinner position.
            vehicleOffset = if (needsChoice) 1 else 0
            if (needsChoice) {
                vehicleLabels.add(0, "— انتخاب خودرو —")
            }

            val existing = if (intakeId != 0L) {
                AppDatabase.getInstance(application).intakeDao().getById(intakeId)
            } else null
            existingIntake = existing

            // When editing, the stored intake's vehicle is the target. A new intake uses the
            // intent's preselect id, and 0 means there is none.
            val targetVehicleId = if (intakeId != 0L) existing?.vehicleId ?: 0L else preselectId
            // When a choice is needed, initialIndex is forced to -1 so nothing is preselected.
            // Otherwise it is an index into vehicles, and a negative value means no match.
            val initialIndex = if (needsChoice) -1 else FormStateRules.vehicleIndex(
                vehicleIds = vehicles.map { it.id },
                savedId = form.vehicleId,
                preselectId = targetVehicleId
            )

            val adapter = ArrayAdapter(
                this@AddEditIntakeActivity,
                android.R.layout.simple_spinner_item,
                vehicleLabels
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.spinnerVehicle.adapter = adapter
            if (initialIndex >= 0) {
                // initialIndex is non-negative only when needsChoice is false, so vehicleOffset is
                // 0 here and the spinner position equals the list index.
                binding.spinnerVehicle.setSelection(vehicleOffset + initialIndex)
                form.vehicleId = vehicles[initialIndex].id
            }

            binding.spinnerVehicle.onItemSelectedListener = vehicleSelectedListener()

            if (intakeId != 0L) {
                // حذف برای نقش محدود ممنوع
                binding.buttonDelete.visibility = if (RoleGuard.isLimited(this@AddEditIntakeActivity)) View.GONE else View.VISIBLE

                binding.buttonNextPhase.visibility = View.VISIBLE

                existing?.let {
                    // Prefill loads every field from the stored intake. Otherwise the restored
                    // user edits are kept and only the date label and phase UI are refreshed.
                    if (prefill) fillFields(it) else restoreEditUi(it)
                }
            } else {
                // A restored new intake keeps the user's input. Only the date label and last-visit
                // info are refreshed, and complaints and deposit are not prefilled again.
                if (!prefill) {
                    binding.buttonIntakeDate.text = "تاریخ ثبت پذیرش: " + PersianDateUtils.format(intakeDateMillis)
                    if (initialIndex >= 0) loadLastVisitInfo(vehicles[initialIndex].id)
                    return@launch
                }

                // The date defaults to now only when the form has none, so a date the user picked
                // survives recreation.
                if (intakeDateMillis == 0L) {
                    intakeDateMillis = System.currentTimeMillis()
                }
                binding.buttonIntakeDate.text = "تاریخ ثبت پذیرش: " + PersianDateUtils.format(intakeDateMillis)

                // پر کردن خودکار شکایات مشتری
                if (!extraComplaints.isNullOrEmpty()) {
                    binding.editComplaints.setText(extraComplaints)
                }

                // The deposit is copied from the linked appointment only when it is positive. A
                // missing appointment counts as 0 and leaves the field empty.
                if (linkedAppointmentId != 0L) {
                    val appt = AppDatabase.getInstance(application).appointmentDao()
                        .getById(linkedAppointmentId)
                    val depositVal = appt?.depositAmount ?: 0L
                    if (depositVal > 0) {
                        ThousandSeparatorWatcher.setValue(binding.editDeposit, depositVal)
                    }
                }

                if (initialIndex >= 0) loadLastVisitInfo(vehicles[initialIndex].id)
            }
        }

        // Sets the label right away. The loading coroutine may overwrite it after the intake or
        // default date is known.
        binding.buttonIntakeDate.text = "تاریخ ثبت پذیرش: " + PersianDateUtils.format(intakeDateMillis)

        binding.buttonSave.setOnClickListener { saveIntake() }

        // form.persist reports a positive new id here. If the SMS dialog flag is set and no dialog
        // is open, the prepared-SMS dialog is shown; otherwise the screen finishes.
        form.createdLive.observe(this) { newId ->
            if (newId <= 0L) return@observe
            if (form.smsDialogOpen) {
                if (openDialog == null) showSmsPreparedDialog(newId, form.vehicleId)
            } else finish()
        }

        // readyLive asks for the ready-for-delivery SMS dialog for form.readyVehicleId, but only
        // while no other dialog is open.
        form.readyLive.observe(this) { ready ->
            if (ready && openDialog == null) showReadySmsDialog(form.readyVehicleId)
        }

        form.finishLive.observe(this) { finish -> if (finish) finish() }

        binding.buttonDelete.setOnClickListener {
            // Delete has nothing to act on until the loading coroutine has set existingIntake.
            val intake = existingIntake ?: return@setOnClickListener
            IntakeDeleteFlow.confirmAndDelete(this, intake, onDone = intakeDeletedAction())
        }

        binding.buttonNextPhase.setOnClickListener { goToNextPhase() }
    }

    /**
     * واکشی و نمایش آخرین پذیرش تحویل‌شدهٔ همین خودرو
     */
    internal fun loadLastVisitInfo(vehicleId: Long) {
        // Takes the most recent delivered intake of the vehicle. Its mileage becomes the baseline
        // for updateMileageDiff, and its delivery date is shown, or its intake date when
        // deliveredAt is 0.
        lifecycleScope.launch {
            val lastIntake = AppDatabase.getInstance(application)
                .intakeDao()
                .getLastDeliveredForVehicle(vehicleId)

            // A missing intake or zero mileage leaves the baseline at 0, which hides both info
            // lines.
            lastKnownMileage = lastIntake?.currentMileage ?: 0L
            if (lastIntake != null && lastKnownMileage > 0) {
                binding.textLastVisitInfo.visibility = View.VISIBLE
                val formatMiles = NumberFormat.getNumberInstance(Locale.US).format(lastKnownMileage)
                val displayDate = if (lastIntake.deliveredAt > 0) lastIntake.deliveredAt else lastIntake.intakeDate
                binding.textLastVisitInfo.text = "آخرین مراجعه: ${PersianDateUtils.format(displayDate)}\nآخرین کیلومتر ثبت‌شده: $formatMiles"
            } else {
                binding.textLastVisitInfo.visibility = View.GONE
            }
            // Recomputed here because the mileage field may already hold a value typed before this
            // lookup finished.
            updateMileageDiff()
        }
    }

    private fun updateMileageDiff() {
        // A blank or zero field is treated as no value. For example, a last mileage of 120,000 and
        // a current reading of 125,500 show 5,500, while a current reading below the last one
        // hides the line.
        val currentMileage = ThousandSeparatorWatcher.readValue(binding.editMileage).takeIf { it > 0 }
        if (currentMileage != null && lastKnownMileage > 0 && currentMileage >= lastKnownMileage) {
            val diff = currentMileage - lastKnownMileage
            binding.textMileageDiff.visibility = View.VISIBLE
            val formatDiff = NumberFormat.getNumberInstance(Locale.US).format(diff)
            binding.textMileageDiff.text = "اختلاف کارکرد: $formatDiff کیلومتر"
        } else {
            binding.textMileageDiff.visibility = View.GONE
        }
    }

    /**
     * Copies a stored intake into the form. The note section is shown only when the note is not
     * blank, and the last-visit lines stay hidden because they only apply to new intakes.
     */
    private fun fillFields(intake: Intake) {
        intakeDateMillis = intake.intakeDate
        binding.buttonIntakeDate.text = "تاریخ ثبت پذیرش: " + PersianDateUtils.format(intake.intakeDate)
        binding.editComplaints.setText(intake.customerComplaints)
        binding.editNote.setText(intake.note)
        binding.layoutNote.visibility = if (intake.note.isNotBlank()) View.VISIBLE else View.GONE

        ThousandSeparatorWatcher.setValue(binding.editDeposit, intake.depositAmount)
        ThousandSeparatorWatcher.setValue(binding.editMileage, intake.currentMileage)

        val targetIdx = vehicles.indexOfFirst { it.id == intake.vehicleId }
        if (targetIdx >= 0) binding.spinnerVehicle.setSelection(targetIdx)

        // IntakeStatus.valueOf throws IllegalArgumentException for a status string that is not an
        // enum constant name.
        updatePhaseUi(IntakeStatus.valueOf(intake.status))
        binding.textLastVisitInfo.visibility = View.GONE
        binding.textMileageDiff.visibility = View.GONE
    }

    /**
     * Used when editing after recreation. Field contents come from restored view state, and the
     * date comes from the form, not the database.
     */
    private fun restoreEditUi(intake: Intake) {
        binding.buttonIntakeDate.text = "تاریخ ثبت پذیرش: " + PersianDateUtils.format(intakeDateMillis)
        updatePhaseUi(IntakeStatus.valueOf(intake.status))
        binding.textLastVisitInfo.visibility = View.GONE
        binding.textMileageDiff.visibility = View.GONE
    }

    /**
     * Read by the SMS dialog coroutines after their database loads, so no dialog is attached to an
     * activity that is already being destroyed.
     */
    private var destroying = false

    override fun onDestroy() {
        destroying = true
        // Dismissing here keeps an open dialog from outliving its window, and clearing the field
        // keeps observers from treating it as open.
        openDialog?.dismiss()
        openDialog = null
        // A save is abandoned only when the activity is destroyed without finishing, as on
        // recreation. A normal finish leaves it alone.
        if (!isFinishing) form.abandonPendingSave()
        super.onDestroy()
    }

    /**
     * Runs in two passes for a new intake. The first pass checks asynchronously for an open intake
     * on the vehicle, then calls itself with forceInsert = true to skip that check. Spinner and
     * connectivity validation run again on the second pass.
     */
    private fun saveIntake(forceInsert: Boolean = false) {
        if (vehicles.isEmpty()) {
            Toast.makeText(this, "این مشتری هنوز خودرویی ندارد؛ اول یک خودرو ثبت کنید", Toast.LENGTH_LONG).show()
            return
        }
        // With a placeholder row (offset 1), position 0 gives -1 and triggers the choose-a-vehicle
        // hint instead of saving.
        val vehicleIndex = binding.spinnerVehicle.selectedItemPosition - vehicleOffset
        if (vehicleIndex < 0 || vehicleIndex >= vehicles.size) {
            val hint = if (vehicleOffset == 1)
                "این مشتری چند خودرو دارد؛ خودروی مورد پذیرش را انتخاب کنید"
            else
                "یک خودرو انتخاب کنید"
            Toast.makeText(this, hint, Toast.LENGTH_LONG).show()
            return
        }

        // Limited and online status decide whether to block. The typed form stays in place so the
        // user can retry later.
        if (FormStateRules.blockSaveOffline(RoleGuard.isLimited(this), RoleGuard.isOnline(this))) {
            Toast.makeText(
                this,
                "برای ثبت اطلاعات اتصال اینترنت لازم است؛ فرم نگه داشته شد",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val vehicleId = vehicles[vehicleIndex].id

        // جلوگیری از پذیرش تازه برای خودرویی که پذیرش فعال دارد
        if (!forceInsert && intakeId == 0L) {
            // An intake that is not yet delivered blocks a new one. The dialog offers to open the
            // existing intake, and the save gate has not been taken yet.
            lifecycleScope.launch {
                val openIntake = AppDatabase.getInstance(application).intakeDao()
                    .getOpenForVehicle(vehicleId)
                if (OpenIntakeRules.blocksNewIntake(isNewIntake = true, openIntakeId = openIntake?.id)) {
                    openDialog?.dismiss()
                    openDialog = GlassDialog.showConfirm(
                        this@AddEditIntakeActivity,
                        title = "این خودرو هم‌اکنون در تعمیرگاه است",
                        message = "برای این خودرو پذیرشِ تحویل‌نشده وجود دارد. پذیرش تازه ثبت نمی‌شود؛ پذیرش فعلی را باز کنید.",
                        confirmText = "باز کردن پذیرش فعلی",
                        cancelText = "بستن",
                        onConfirmed = saveIntakeConfirmAction(openIntake)
                    )
                    return@launch
                }
                // No open intake was found, so the whole save runs again with the open-intake
                // check skipped.
                saveIntake(forceInsert = true)
            }
            return
        }

        // The gate is taken only after all early validation, so a blocked or invalid attempt never
        // leaves it held. When begin() refuses, as while a save is running, the tap is ignored.
        val guard = form.gate
        if (!guard.begin()) return

        val complaints = binding.editComplaints.text.toString().trim()
        val note = binding.editNote.text.toString().trim()
        
        // Limited roles cannot change the deposit, so the stored amount is kept, or 0 for a new
        // intake.
        val depositAmount = if (RoleGuard.isLimited(this)) {
            existingIntake?.depositAmount ?: 0L
        } else {
            ThousandSeparatorWatcher.readValue(binding.editDeposit)
        }

        val mileage = ThousandSeparatorWatcher.readValue(binding.editMileage)
        val isReceivedOnly = existingIntake?.status == IntakeStatus.RECEIVED.name
        // Either way, the existing status is preserved, and a new intake starts as RECEIVED.
        val targetStatus = if (isReceivedOnly) IntakeStatus.RECEIVED else IntakeStatus.valueOf(existingIntake?.status ?: IntakeStatus.RECEIVED.name)
        val isNewIntake = intakeId == 0L

        // Copying an existing intake keeps any fields this form does not edit. A new intake is
        // built from the minimum fields and then completed by the same copy.
        val updated = (existingIntake ?: Intake(
            customerId = customerId,
            vehicleId = vehicleId,
            intakeDate = intakeDateMillis
        )).copy(
            id = intakeId,
            customerId = customerId,
            vehicleId = vehicleId,
            intakeDate = intakeDateMillis,
            status = targetStatus.name,
            currentMileage = mileage,
            customerComplaints = complaints,
            note = note,
            linkedAppointmentId = existingIntake?.linkedAppointmentId ?: linkedAppointmentId,
            depositAmount = depositAmount,
            deliveredAt = if (targetStatus == IntakeStatus.DELIVERED) {
                // Keeps an existing delivery timestamp. The current time is stamped only when the
                // intake has not been DELIVERED before, or when there is no stored intake.
                if (existingIntake?.status != IntakeStatus.DELIVERED.name) System.currentTimeMillis() else existingIntake?.deliveredAt ?: System.currentTimeMillis()
            } else existingIntake?.deliveredAt ?: 0L
        )

        // Only a new intake without a linked appointment looks for an open appointment of the same
        // vehicle on the intake day. Otherwise it persists directly.
        if (isNewIntake && linkedAppointmentId == 0L) {
            // جستجوی نوبت باز همین خودرو در روز پذیرش
            lifecycleScope.launch {
                // Searches the whole local calendar day of the intake date, not a span of 24 hours
                // before and after it.
                val (dayStart, dayEnd) = dayBounds(intakeDateMillis)
                val appt = AppDatabase.getInstance(application).appointmentDao()
                    .findOpenForVehicleOnDay(vehicleId, dayStart, dayEnd)
                    
                if (appt == null) {
                    persistIntake(updated, vehicleId, mileage, isNewIntake)
                } else {
                    // The user's answer goes to a callback built from the intake, vehicle and
                    // mileage prepared above, which then continues the save.
                    askLinkToAppointment(
                        appt,
                        AddEditIntakeActivityPersistChoice(this@AddEditIntakeActivity, appt, updated, vehicleId, mileage, isNewIntake)
                    )
                }
            }
        } else {
            persistIntake(updated, vehicleId, mileage, isNewIntake)
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick an option. Closing it without a
     * recorded choice releases the save gate through askLinkAction.
     */
    private fun askLinkToAppointment(appt: Appointment, onDecided: (linked: Boolean) -> Unit) {
        val selectedLink = Ref.BooleanRef()
        val yesOption = "بله، به همین نوبت وصل شود"
        val noOption = "نه، پذیرش جداگانه ثبت شود"
        openDialog?.dismiss()
        openDialog = GlassDialog.showSingleSelect(
            context = this,
            title = "این خودرو ساعت ${PersianDateUtils.formatTimeOnly(appt.appointmentTime)} نوبت دارد",
            items = listOf(yesOption, noOption),
            cancelable = false,
            onDismissed = askLinkAction(selectedLink),
            onSelected = askLinkDecisionAction(yesOption, selectedLink, onDecided, noOption)
        )
    }

    /**
     * Returns local midnight of the given day and midnight of the next day. For a time of 14:30 on
     * some day, that is 00:00 of that day and 00:00 of the following day, and Calendar.add handles
     * month ends and days that are not 24 hours long.
     */
    private fun dayBounds(time: Long): Pair<Long, Long> {
        val cal = Calendar.getInstance().apply { timeInMillis = time }
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.add(Calendar.DAY_OF_MONTH, 1)
        return start to cal.timeInMillis
    }

    /**
     * Passes along the activity's linked appointment id and the original status. The outcome
     * arrives later through the form's LiveData, not as a return value.
     */
    internal fun persistIntake(intake: Intake, vehicleId: Long, mileage: Long, isNew: Boolean) {
        form.persist(intake, vehicleId, mileage, isNew, linkedAppointmentId, existingIntake?.status)
    }

    /**
     * Shown after a new intake is created. If the customer or vehicle is missing, the dialog flag
     * is cleared and the screen closes. Confirming hands the composed message to the send path.
     */
    private fun showSmsPreparedDialog(newIntakeId: Long, vehicleId: Long) {
        lifecycleScope.launch {
            val customer = AppDatabase.getInstance(application).customerDao().getById(customerId)
            val vehicle = AppDatabase.getInstance(application).vehicleDao()
                .getById(vehicleId)
            if (customer == null || vehicle == null) {
                form.smsDialogOpen = false; finish(); return@launch
            }
            // The activity may have started finishing while the database loaded, so no dialog is
            // attached in that case.
            if (destroying || isFinishing) return@launch
            val composed = IntakeMessageHelper.buildIntakeMessage(this@AddEditIntakeActivity, customer, vehicle)

            // پیش‌نمایش متن پیامک پیش از ارسال
            val displayMessage = TextView(this@AddEditIntakeActivity).apply {
                text = "متن پیامک اطلاع‌رسانی به مشتری آماده است:\n\n" + composed
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@AddEditIntakeActivity, R.color.asa_text_primary))
                setPadding(20, 20, 20, 20)
            }

            openDialog = GlassDialog.showCustom(
                context = this@AddEditIntakeActivity,
                title = "پذیرش ثبت شد",
                contentView = displayMessage,
                confirmText = "ارسال پیامک",
                cancelText = "عدم ارسال",
                onConfirmed = AddEditIntakeActivitySmsPreparedSend(this@AddEditIntakeActivity, customer, composed)
            )
            // Cancelling (back or outside tap) clears the flag and closes the screen. Any
            // dismissal clears openDialog so observers can show a dialog again.
            openDialog?.setOnCancelListener { form.smsDialogOpen = false; finish() }
            openDialog?.setOnDismissListener { openDialog = null }
        }
    }

    /**
     * Same flow as the prepared-SMS dialog, except the message is editable. Confirming sends the
     * EditText's current text rather than the default message.
     */
    private fun showReadySmsDialog(vehicleId: Long) {
        lifecycleScope.launch {
            val customer = AppDatabase.getInstance(application).customerDao().getById(customerId)
            val vehicle = AppDatabase.getInstance(application).vehicleDao().getById(vehicleId)
            if (customer == null || vehicle == null) {
                form.readyDialogOpen = false; finish(); return@launch
            }
            if (destroying || isFinishing) return@launch
            val defaultMessage = IntakeMessageHelper.buildReadyMessage(this@AddEditIntakeActivity, customer, vehicle)

            val editText = EditText(this@AddEditIntakeActivity).apply {
                setText(defaultMessage)
                setLines(5)
                gravity = android.view.Gravity.TOP or android.view.Gravity.START
            }

            val frameContainer = FrameLayout(this@AddEditIntakeActivity).apply {
                // 16 dp is converted to pixels; at a density of 2.0 that gives 32 px.
                val p = (16 * resources.displayMetrics.density).toInt()
                setPadding(p, p, p, 0)
                addView(editText)
            }

            val hintLabel = TextView(this@AddEditIntakeActivity).apply {
                text = "متن پیامک را در صورت نیاز ویرایش کنید:"
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@AddEditIntakeActivity, R.color.asa_text_secondary))
            }

            val mainContainer = LinearLayout(this@AddEditIntakeActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(hintLabel)
                addView(frameContainer)
            }

            openDialog = GlassDialog.showCustom(
                context = this@AddEditIntakeActivity,
                title = "خودرو آماده تحویل شد",
                contentView = mainContainer,
                confirmText = "ارسال پیامک",
                cancelText = "عدم ارسال",
                onConfirmed = AddEditIntakeActivitySmsReadyDialogSend(this@AddEditIntakeActivity, editText, customer)
            )
            openDialog?.setOnCancelListener { form.readyDialogOpen = false; finish() }
            openDialog?.setOnDismissListener { openDialog = null }
        }
    }

    /**
     * Sends at once when SEND_SMS is granted. Otherwise the action is stored and the runtime
     * permission is requested, and the callback below runs it or shows the denial help.
     */
    internal fun sendSms(customer: Customer, message: String) {
        val action = smsAction(message, customer)
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            // اجرای ارسال پس از گرفتن مجوز
            pendingSmsAction = action
            AppLock.expectReturn()
            requestSmsPermission.launchLocked(android.Manifest.permission.SEND_SMS)
        }
    }

    /**
     * This property is initialized while the activity is constructed, which registers it before
     * the activity reaches STARTED, as the activity result API requires.
     */
    private val requestSmsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            pendingSmsAction?.invoke()
        } else {
            SmsPermissionHelp.showDenied(this, smsPermissionDeniedAction())
        }
    }

    /**
     * Shows the status label in the phase text and the title, and sets the next-phase button text
     * for each status. DELIVERED has no next step, so the button is hidden.
     */
    private fun updatePhaseUi(status: IntakeStatus) {
        val style = StatusStyle.forIntake(status)
        StatusStyle.apply(
            binding.textCurrentPhase, style,
            "وضعیت فعلی: ${style.label}"
        )
        title = style.label

        when (status) {
            IntakeStatus.RECEIVED -> {
                binding.buttonNextPhase.visibility = View.VISIBLE
                binding.buttonNextPhase.text = "شروع تعمیر"
            }
            IntakeStatus.IN_PROGRESS -> {
                binding.buttonNextPhase.visibility = View.VISIBLE
                binding.buttonNextPhase.text = "ورود به مرکز عملیات تعمیر"
            }
            IntakeStatus.READY -> {
                binding.buttonNextPhase.visibility = View.VISIBLE
                binding.buttonNextPhase.text = "صدور فاکتور و تحویل خودرو"
            }
            IntakeStatus.DELIVERED -> {
                binding.buttonNextPhase.visibility = View.GONE
            }
            else -> {}
        }
    }

    /**
     * nextGate stops a fast double tap from advancing the phase twice. RECEIVED becomes
     * IN_PROGRESS before the repair center opens, IN_PROGRESS opens it directly, and READY moves
     * on to delivery. Other statuses do nothing.
     */
    private fun goToNextPhase() {
        val intake = existingIntake ?: return
        // زدن دوبارهٔ سریع نباید فاز را دو بار تغییر دهد.
        if (!form.nextGate.begin()) return
        val current = IntakeStatus.valueOf(intake.status)
        when (current) {
            IntakeStatus.RECEIVED -> {
                lifecycleScope.launch {
                    // به‌روزرسانی وضعیت حتی با لغو coroutine کامل می‌شود و سپس مرکز تعمیر باز می‌شود.
                    val db = AppDatabase.getInstance(application)
                    // NonCancellable lets the status update finish even if finish() or destroy
                    // cancels lifecycleScope, so the repair center never opens before the status
                    // is written.
                    withContext(NonCancellable) {
                        db.intakeDao().update(intake.copy(status = IntakeStatus.IN_PROGRESS.name))
                    }
                    runOnUiThread { openRepairCenter(intake.id) }
                }
            }
            IntakeStatus.IN_PROGRESS -> {
                openRepairCenter(intake.id)
            }
            IntakeStatus.READY -> {
                val intent = Intent(this, ReadyDeliveryActivity::class.java).apply {
                    putExtra("intake_id", intake.id)
                }
                startActivity(intent)
                finish()
            }
            else -> {}
        }
    }

    /**
     * Finishes this screen after starting the repair center, so going back does not return to an
     * intake form that is now out of date.
     */
    private fun openRepairCenter(intakeId: Long) {
        val intent = Intent(this, RepairCenterActivity::class.java).apply {
            putExtra("intake_id", intakeId)
        }
        startActivity(intent)
        finish()
    }
}

/*
 * Runs the screen for creating or editing one vehicle appointment. In edit mode it loads the
 * appointment and locks the customer. Otherwise the customer comes from the intent or from a
 * spinner. The chosen customer then fills the vehicle spinner. Date and time live in a Calendar
 * that is mirrored into the form ViewModel. Saving passes through a chain of checks, warnings and
 * a gate before the form ViewModel persists the appointment. After a new save, its LiveData
 * reopens this screen's SMS confirmation flow, which ends in afterSms.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.app.AlarmManager
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.switchMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.dordabex.customermanager.databinding.ActivityAddEditAppointmentBinding
import java.util.Calendar
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class AddEditAppointmentActivity : AppCompatActivity() {

    /**
     * Set in onCreate after the isFinishing check; every view access in this class goes through
     * it.
     */
    internal lateinit var binding: ActivityAddEditAppointmentBinding
    internal lateinit var viewModel: CustomerViewModel

    /**
     * Customer id from the "customer_id" extra. 0 means the user picks a customer from the
     * spinner, unless an appointment id is given.
     */
    private var fixedCustomerId: Long = 0L
    /**
     * Id from the "appointment_id" extra. 0 means a new appointment. It is passed to findConflicts
     * and used as the primary key in doSave.
     */
    private var appointmentId: Long = 0L
    internal var allCustomers: List<Customer> = emptyList()
    /**
     * Reloaded by loadVehiclesForCustomer. Its order matches the vehicle spinner's rows after
     * skipping vehicleOffset.
     */
    internal var vehiclesForSelectedCustomer: List<Vehicle> = emptyList()
    /**
     * Either 0 or 1. When 1, the vehicle spinner has a placeholder row at position 0, so spinner
     * position 2 maps to vehiclesForSelectedCustomer[1].
     */
    internal var vehicleOffset = 0

    // نوبت موجود در حالت ویرایش
    private var existingAppointment: Appointment? = null

    /**
     * The conflict-warning dialog or the SMS dialog while either is showing. The button at 143 and
     * the SMS retry loop check it to avoid stacking dialogs. Each dialog's dismiss listener clears
     * it, and so does onDestroy.
     */
    private var openDialog: Dialog? = null

    /** وضعیت فرم (مشتری، خودرو، زمان) و گیت ذخیره. */
    internal val form: AppointmentFormViewModel by viewModels()
    /**
     * Backed by the form ViewModel, so the chosen customer survives activity recreation, unlike a
     * plain field.
     */
    internal var selectedCustomerId: Long
        get() = form.customerId
        set(value) { form.customerId = value }

    // زمان انتخاب‌شدهٔ نوبت (از تقویم شمسی + ساعت)
    private val appointmentCalendar: Calendar = Calendar.getInstance()

    /**
     * Handles the result of the add-vehicle screen launched from loadVehiclesForCustomer.
     */
    private val addVehicleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val newId = result.data?.getLongExtra("new_vehicle_id", 0L) ?: 0L
        // Reacts only on RESULT_OK, with a positive new id and a customer already chosen. A
        // cancelled add leaves the current vehicle choice untouched.
        if (result.resultCode == RESULT_OK && newId > 0L && selectedCustomerId > 0L) {
            // خودروی تازه ثبت‌شده انتخاب شود
            form.vehicleId = newId
            // form.vehicleId is set first because loadVehiclesForCustomer passes it to
            // vehicleIndex as the saved id, so the reload selects the new vehicle.
            loadVehiclesForCustomer(selectedCustomerId)
        }
    }

    /**
     * Callbacks held across the SEND_SMS permission request. sendAppointmentSms sets them, and the
     * result callback below consumes them.
     */
    private var pendingSmsAction: (() -> Unit)? = null
    private var pendingSmsDenied: (() -> Unit)? = null
    private val requestSmsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pendingSmsAction?.invoke() else pendingSmsDenied?.invoke()
        // Both are cleared after one result, so a later permission result cannot re-run a stale
        // send or denial.
        pendingSmsAction = null
        pendingSmsDenied = null
    }

    // روزِ نمایش‌داده‌شده در نوار هفته — با تغییر روز، فهرست نوبت‌های همان روز زنده تعویض می‌شود
    private val shownDay = MutableLiveData<Long>()

    // جلوگیری از باز شدن هم‌زمان دو دیالوگ پیامک
    private var smsDialogShowing = false
    /**
     * Set first thing in onDestroy. The SMS flow checks it after each asynchronous step so it does
     * not show dialogs on a dying activity.
     */
    private var destroying = false

    companion object {
        /**
         * Used only for new appointments. Edits keep the stored durationMinutes.
         */
        private const val DEFAULT_DURATION_MINUTES = 60
    }

    /**
     * Sets up in a fixed order: read extras, build static widgets, restore time, then one of three
     * modes (edit, fixed customer, free choice), and finally wire the save and delete paths.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        binding = ActivityAddEditAppointmentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "نوبت", showBack = true)

        setTitle("ثبت نوبت")

        viewModel = ViewModelProvider(this)[CustomerViewModel::class.java]
        // فیلدها فقط وقتی از نوبت موجود پر می‌شوند که حالت فرم بازگردانده نشده باشد.
        val shouldPrefill = FormStateRules.shouldPrefill(savedInstanceState != null)

        fixedCustomerId = intent.getLongExtra("customer_id", 0L)
        appointmentId = intent.getLongExtra("appointment_id", 0L)

        setupReminderSpinner()

        // جداکنندهٔ هزارگان برای بیعانه
        if (!RoleGuard.isLimited(this)) ThousandSeparatorWatcher.attachWithWords(binding.editDeposit, binding.textDepositInWords)
        else {
            // در حالت محدود، بیعانه نمایش داده نمی‌شود.
            binding.layoutDeposit.visibility = View.GONE
            binding.textDepositInWords.visibility = View.GONE
        }

        // انتخاب تاریخ/ساعت فقط از دکمه‌ها
        binding.buttonDate.setOnClickListener { pickDate() }
        binding.buttonTime.setOnClickListener { pickTime() }

        // مرور روزی فقط در حالت «نوبت جدید» معنا دارد.
        if (appointmentId == 0L) setupDayOverview()

        // زمان بازگردانده‌شده از فرم، اگر باشد
        if (form.timeMillis > 0L) {
            // Must run before updateDateTimeLabels, which writes the calendar back into
            // form.timeMillis. Skipping it would replace the restored time with the current time.
            appointmentCalendar.timeInMillis = form.timeMillis
        }
        updateDateTimeLabels()

        if (appointmentId != 0L) {
            // Edit mode. If no row exists for the id, the function returns early and the delete,
            // status, SMS and convert controls stay hidden.
            lifecycleScope.launch {
                val appt = AppDatabase.getInstance(application).appointmentDao().getById(appointmentId)
                existingAppointment = appt
                if (appt == null) return@launch
                setTitle("ثبت نوبت")
                // Delete is hidden for limited roles. Convert-to-intake is offered to everyone.
                binding.buttonDelete.visibility =
                    if (RoleGuard.isLimited(this@AddEditAppointmentActivity)) View.GONE else View.VISIBLE
                binding.buttonConvertToIntake.visibility = View.VISIBLE
                // ارسال دوبارهٔ پیامک تأیید نوبت
                refreshSmsStatus(appt)
                binding.buttonSendConfirmSms.visibility = View.VISIBLE
                binding.buttonSendConfirmSms.setOnClickListener {
                    // Ignores taps while any dialog is up. smsDialogShowing is set synchronously
                    // in showSmsPreparedDialog, so quick double taps are caught too.
                    if (smsDialogShowing || openDialog != null) return@setOnClickListener
                    showSmsPreparedDialog(existingAppointment ?: appt, fromSave = false)
                }

                // تغییر وضعیت نوبت
                binding.buttonAppointmentStatus.visibility = View.VISIBLE
                binding.buttonAppointmentStatus.setOnClickListener {
                    val current = existingAppointment ?: appt
                    // A completed status change closes the screen. A reschedule opens a fresh
                    // editor for the returned id and closes this one, so the stale form is never
                    // saved.
                    AppointmentActions.show(
                        this@AddEditAppointmentActivity,
                        current,
                        onDone = {
                            finish()
                        },
                        onDelete = TriggerDeleteAction(this@AddEditAppointmentActivity),
                        onRescheduled = { id ->
                            startActivity(
                                Intent(this@AddEditAppointmentActivity, AddEditAppointmentActivity::class.java)
                                    .putExtra("appointment_id", id)
                            )
                            finish()
                        }
                    )
                }

                // نوبت به یک مشتری متعلق است؛ تغییر مشتری معنا ندارد
                selectedCustomerId = appt.customerId
                // The customer label and spinner are hidden. A read-only text shows the customer
                // name instead, blank if the customer row is missing.
                binding.labelCustomer.visibility = View.GONE
                binding.spinnerCustomer.visibility = View.GONE
                val customer = AppDatabase.getInstance(application).customerDao().getById(appt.customerId)
                binding.textSelectedCustomer.visibility = View.VISIBLE
                binding.textSelectedCustomer.text = "نوبت مشتری: " + (customer?.name ?: "")
                // Fields are filled before loadVehiclesForCustomer, which reads
                // existingAppointment (set above) to preselect the booked vehicle.
                if (shouldPrefill) fillFields(appt)
                loadVehiclesForCustomer(appt.customerId)
            }
        } else if (fixedCustomerId != 0L) {
            // Fixed-customer mode. The spinner is hidden, and the customer id is set synchronously
            // before the coroutine looks up the name for display.
            binding.labelCustomer.visibility = View.GONE
            binding.spinnerCustomer.visibility = View.GONE
            selectedCustomerId = fixedCustomerId
            lifecycleScope.launch {
                val customer = AppDatabase.getInstance(application).customerDao().getById(fixedCustomerId)
                binding.textSelectedCustomer.visibility = View.VISIBLE
                binding.textSelectedCustomer.text = "نوبت مشتری: " + (customer?.name ?: "")
                loadVehiclesForCustomer(fixedCustomerId)
            }
        } else {
            // Free-choice mode. This observer runs again on every change to the customer list,
            // rebuilding the spinner each time.
            viewModel.allCustomers.observe(this@AddEditAppointmentActivity) { customers ->
                // فهرست مشتریان از منبع زندهٔ ViewModel
                allCustomers = customers ?: emptyList()
                val labels = allCustomers.map { "${it.name} (${it.phone})" }
                binding.spinnerCustomer.adapter = ArrayAdapter(
                    this@AddEditAppointmentActivity,
                    android.R.layout.simple_spinner_item,
                    labels
                ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

                // Finds the position of the current selectedCustomerId among the customer ids,
                // with 0 as the fallback id. A negative result leaves the spinner's default row
                // without loading vehicles.
                val idx = FormStateRules.vehicleIndex(allCustomers.map { it.id }, selectedCustomerId, 0L)
                if (idx >= 0) {
                    binding.spinnerCustomer.setSelection(idx)
                    selectedCustomerId = allCustomers[idx].id
                    loadVehiclesForCustomer(selectedCustomerId)
                }

                // The selection listener is attached after the programmatic setSelection above.
                binding.spinnerCustomer.onItemSelectedListener =
                    CustomerSelectionListener(this@AddEditAppointmentActivity)
            }
        }

        binding.buttonSave.setOnClickListener {
            validateAndSave()
        }

        // پس از ذخیرهٔ نوبت جدید، اگر لازم باشد دیالوگ پیامک باز می‌شود؛ وگرنه صفحه بسته می‌شود.
        form.createdLive.observe(this) { id ->
            if (id <= 0L) return@observe
            // The SMS flow starts with zero retries. It eventually calls finish through afterSms,
            // or directly if the appointment cannot be reloaded.
            if (form.smsDialogOpen) openSmsDialogWhenFree(id, 0)
            else finish()
        }
        // پایان ذخیره
        form.finishLive.observe(this) { if (it) finish() }

        // The click does nothing until existingAppointment is loaded, so new appointments cannot
        // be deleted.
        binding.buttonDelete.setOnClickListener {
            val appt = existingAppointment
            if (appt != null) {
                ConfirmDialogHelper.confirmDelete(
                    this,
                    "آیا از حذف این نوبت اطمینان دارید؟",
                    onConfirmed = DeleteAppointmentAction(this, appt)
                )
            }
        }

        binding.buttonConvertToIntake.setOnClickListener { convertToIntake() }
    }

    /** پر کردن گزینه‌های یادآوری از enum */
    private fun setupReminderSpinner() {
        // Spinner rows follow the enum's declaration order. fillFields and doSave rely on this by
        // converting between spinner position and values() index.
        val labels = AppointmentReminderOption.values().map { it.label }
        binding.spinnerReminder.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, labels
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    }

    // ===== انتخاب خودرو مرتبط با مشتری انتخاب‌شده =====

    internal fun loadVehiclesForCustomer(customerId: Long) {
        // دکمهٔ «افزودن خودرو» فقط وقتی مشتری انتخاب شده است
        binding.buttonAddVehicle.visibility = if (customerId > 0L) View.VISIBLE else View.GONE
        // The listener is replaced on every call so it captures the current customerId for the
        // add-vehicle screen.
        binding.buttonAddVehicle.setOnClickListener {
            addVehicleLauncher.launch(
                Intent(this, AddEditVehicleActivity::class.java)
                    .putExtra("customer_id", customerId)
                    .putExtra("return_vehicle", true)
            )
        }
        lifecycleScope.launch {
            // The list is swapped before the labels and spinner are rebuilt. Positions therefore
            // stay aligned with vehicleOffset for validateAndSave.
            vehiclesForSelectedCustomer = AppDatabase.getInstance(application).vehicleDao().getForCustomerSync(customerId)

            // Each label is built in priority order. A plate number appends the Iran-formatted
            // plate to the model label. With no plate and an empty model label, it falls back to
            // "vehicle #id". Otherwise the model label alone is used.
            val labels = vehiclesForSelectedCustomer.map { v ->
                val base = VehicleLabels.of(v.model)
                when {
                    v.plateNumber.isNotEmpty() -> "$base (${PlateHelper.displayWithIran(v.plateNumber)})"
                    base.isEmpty() -> "خودرو #${v.id}"
                    else -> base
                }
            }.toMutableList()

            // In edit mode the booked vehicle is the preselection. Otherwise the
            // "preselect_vehicle_id" extra is used, or 0 when absent.
            val preselectVehicleId = if (existingAppointment != null) existingAppointment!!.vehicleId else intent.getLongExtra("preselect_vehicle_id", 0L)

            // The form's saved vehicle id is passed alongside the preselected one, so a vehicle
            // chosen before recreation or just added can win.
            val idx = FormStateRules.vehicleIndex(
                vehiclesForSelectedCustomer.map { it.id }, form.vehicleId, preselectVehicleId
            )

            // در صورت نیاز، سطر اولِ «انتخاب خودرو» اضافه می‌شود تا انتخاب صریح لازم شود.
            vehicleOffset = if (FormStateRules.needsVehicleChoice(
                    isNew = appointmentId == 0L,
                    vehicleIds = vehiclesForSelectedCustomer.map { it.id },
                    savedId = form.vehicleId,
                    preselectId = preselectVehicleId
                )) 1 else 0
            // The placeholder takes position 0 and pushes every real vehicle down by one, which is
            // why positions are read minus vehicleOffset.
            if (vehicleOffset == 1) labels.add(0, "— انتخاب خودرو —")

            binding.spinnerVehicle.adapter = ArrayAdapter(
                this@AddEditAppointmentActivity, android.R.layout.simple_spinner_item, labels
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

            // With the placeholder present nothing is preselected. The spinner stays on the
            // placeholder, and validateAndSave refuses to save until a real vehicle is picked.
            val initial = if (vehicleOffset == 1) -1 else idx
            if (initial >= 0) {
                // With offset 0 the position equals idx. form.vehicleId is then updated to match,
                // so the saved choice tracks the visible selection.
                binding.spinnerVehicle.setSelection(vehicleOffset + initial)
                form.vehicleId = vehiclesForSelectedCustomer[initial].id
            }

            binding.spinnerVehicle.onItemSelectedListener =
                VehicleSelectionListener(this@AddEditAppointmentActivity)
        }
    }

    /**
     * Called only in edit mode and only when form state was not restored.
     */
    private fun fillFields(appt: Appointment) {
        binding.editReason.setText(appt.reason)
        binding.editNote.setText(appt.note)
        // The deposit goes through the watcher helper so the field keeps its thousand-separator
        // format.
        ThousandSeparatorWatcher.setValue(binding.editDeposit, appt.depositAmount)
        // The calendar update is followed by updateDateTimeLabels, which also writes
        // form.timeMillis and moves the day strip.
        appointmentCalendar.timeInMillis = appt.appointmentTime
        updateDateTimeLabels()

        val options = AppointmentReminderOption.values()
        // reminderOption stores the enum constant's name. An unknown name yields -1 and leaves the
        // spinner on its current row.
        val idx = options.indexOfFirst { it.name == appt.reminderOption }
        if (idx >= 0) binding.spinnerReminder.setSelection(idx)

    }

    /**
     * Passes null to the picker when the calendar holds no time.
     */
    private fun pickDate() {
        val current = appointmentCalendar.timeInMillis
        PersianDatePickerHelper.show(
            this,
            if (current > 0L) current else null,
            warnOnHoliday = true
        ) { selected ->
            // تاریخ را عوض می‌کنیم ولی ساعتِ از پیش تنظیم‌شده را حفظ می‌کنیم تا نوبت «نصفه» نشود
            val hour = appointmentCalendar.get(Calendar.HOUR_OF_DAY)
            val minute = appointmentCalendar.get(Calendar.MINUTE)
            // The picked timestamp replaces the whole calendar, then the saved hour and minute are
            // reapplied. For example, picking a new day while 14:30 is set yields that day at
            // 14:30.
            appointmentCalendar.timeInMillis = selected
            appointmentCalendar.set(Calendar.HOUR_OF_DAY, hour)
            appointmentCalendar.set(Calendar.MINUTE, minute)
            updateDateTimeLabels()
        }
    }

    /**
     * Only the time of day changes. Seconds and milliseconds are zeroed so the start lands on the
     * exact minute used for conflict checks and storage.
     */
    private fun pickTime() {
        GlassDialog.showTimePicker(
            this,
            appointmentCalendar.get(Calendar.HOUR_OF_DAY),
            appointmentCalendar.get(Calendar.MINUTE)
        ) { hour, minute ->
            appointmentCalendar.apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            updateDateTimeLabels()
        }
    }

    /**
     * The single point that keeps form.timeMillis, both button labels and the day strip in sync
     * with appointmentCalendar. Every time change calls it.
     */
    private fun updateDateTimeLabels() {
        form.timeMillis = appointmentCalendar.timeInMillis
        binding.buttonDate.text = "تاریخ: " + PersianDateUtils.format(appointmentCalendar.timeInMillis)
        binding.buttonTime.text = "ساعت: " + PersianDateUtils.formatTimeOnly(appointmentCalendar.timeInMillis)
        // نوار هفته هم با همان روزِ انتخاب‌شده هماهنگ بماند (حتی وقتی از تقویم آمده است)
        dayStrip?.let {
            val day = AppointmentDayStrip.startOfDay(appointmentCalendar.timeInMillis)
            // Comparing with shownDay first avoids a redundant strip selection and LiveData
            // emission. A new shownDay value re-runs the switchMap query in setupDayOverview.
            if (shownDay.value != day) { it.select(day); shownDay.value = day }
        }
    }

    // ===== نوار هفته و فهرست نوبت‌های روز =====

    private var dayStrip: AppointmentDayStrip? = null
    /**
     * Used only for new appointments. It builds a week strip and a live list of that day's
     * appointments, and inserts them above the form.
     */
    private fun setupDayOverview() {
        // Assumes the first child of the binding root is a LinearLayout. The cast throws
        // otherwise.
        val root = binding.root.getChildAt(0) as LinearLayout
        val dp = resources.displayMetrics.density

        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        dayStrip = AppointmentDayStrip(this) { day ->
            // انتخاب روز فقط تاریخ را عوض می‌کند؛ ساعتِ تنظیم‌شده دست‌نخورده می‌ماند
            val cal = Calendar.getInstance().apply { timeInMillis = day }
            // Only year, month and day are copied from the strip's day start, so the hour and
            // minute already set survive.
            appointmentCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            updateDateTimeLabels()
        }.also { container.addView(it.view) }

        val dayHeader = TextView(this).apply {
            textSize = 15f; setTextColor(ContextCompat.getColor(this@AddEditAppointmentActivity, R.color.asa_text_primary))
            setTypeface(typeface, Typeface.BOLD); setPadding(0, (8 * dp).toInt(), 0, (4 * dp).toInt())
        }
        // فهرست نوبت‌های روز؛ لمس هر نوبت آن را باز می‌کند
        val adapter = AppointmentAdapter(emptyList()) { openAppt ->
            startActivity(
                Intent(this, AddEditAppointmentActivity::class.java)
                    .putExtra("appointment_id", openAppt.id)
            )
        }
        val recycler = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@AddEditAppointmentActivity)
            this.adapter = adapter
            isNestedScrollingEnabled = false
        }
        val emptyText = TextView(this).apply {
            text = "برای این روز هنوز نوبتی ثبت نشده"
            textSize = 12f; setTextColor(ContextCompat.getColor(this@AddEditAppointmentActivity, R.color.asa_text_secondary))
            setPadding(0, (4 * dp).toInt(), 0, (4 * dp).toInt())
        }
        val divider = View(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@AddEditAppointmentActivity, R.color.asa_border))
            // Height is one dp, but at least one pixel. At density 0.75 the integer conversion
            // gives 0, and coerceAtLeast(1) keeps the line visible.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp.toInt().coerceAtLeast(1)).apply {
                topMargin = (12 * dp).toInt(); bottomMargin = (12 * dp).toInt()
            }
        }
        val newHeader = TextView(this).apply {
            text = "ثبت نوبت جدید"; textSize = 15f
            setTextColor(ContextCompat.getColor(this@AddEditAppointmentActivity, R.color.asa_text_primary))
            setTypeface(typeface, Typeface.BOLD); setPadding(0, 0, 0, (6 * dp).toInt())
        }

        // The views are stacked top to bottom: strip, header, list, empty text, divider, then the
        // new-appointment heading. The whole block becomes child 0, above the form.
        container.addView(dayHeader)
        container.addView(recycler)
        container.addView(emptyText)
        container.addView(divider)
        container.addView(newHeader)

        // درج در بالای فرمِ ثبت نوبت
        root.addView(container, 0)

        // با تغییر روز، منبع زندهٔ نوبت‌های همان روز جایگزین می‌شود.
        val dao = AppDatabase.getInstance(application).appointmentDao()
        // Captured once at setup. If the screen stays open past midnight, the "today" header still
        // refers to the setup day.
        val today = AppointmentDayStrip.startOfDay(System.currentTimeMillis())
        // Each new shownDay swaps the query to the window [day, day + 86,400,000 ms) and updates
        // the header before returning the new source.
        val dayList = shownDay.switchMap { day ->
            dayHeader.text = if (day == today) "نوبت‌های امروز" else "نوبت‌های " + PersianDateUtils.format(day)
            dao.getForDay(day, day + 24L * 60 * 60 * 1000)
        }
        // Every emitted list, including an empty one, is handed to DayOverviewFiller inside a
        // coroutine together with the adapter and the empty-state text.
        dayList.observe(this) { list ->
            lifecycleScope.launch {
                DayOverviewFiller(this@AddEditAppointmentActivity, list, adapter, emptyText).fill()
            }
        }
    }

    /**
     * Checks run in order: customer, vehicle position, offline block for limited roles,
     * open-intake warning for new appointments only, the gate, then a conflict warning. guarded
     * marks the re-entry after the intake check.
     */
    internal fun validateAndSave(guarded: Boolean = false) {
        if (selectedCustomerId == 0L) {
            Toast.makeText(this, "یک مشتری انتخاب کنید", Toast.LENGTH_SHORT).show()
            return
        }

        // For example, with offset 1 and the placeholder at position 0 selected, this gives -1.
        // That is outside the indices and triggers the toast below.
        val vehiclePos = binding.spinnerVehicle.selectedItemPosition - vehicleOffset
        if (vehiclePos !in vehiclesForSelectedCustomer.indices) {
            // The message is chosen by offset. Offset 1 means the customer has vehicles but none
            // is chosen; otherwise the list is empty.
            val msg = if (vehicleOffset == 1)
                "این مشتری چند خودرو دارد؛ خودروی مورد نوبت را انتخاب کنید"
            else "این مشتری خودرویی ندارد؛ اول یک خودرو برایش ثبت کنید"
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            return
        }
        // در حالت محدود، بدون اینترنت ثبت نشود.
        val appCtx = this@AddEditAppointmentActivity
        if (FormStateRules.blockSaveOffline(RoleGuard.isLimited(appCtx), RoleGuard.isOnline(appCtx))) {
            Toast.makeText(appCtx, "برای ثبت اطلاعات اتصال اینترنت لازم است؛ فرم نگه داشته شد", Toast.LENGTH_LONG).show()
            return
        }
        // هشدار: این خودرو همین حالا پذیرش باز در تعمیرگاه دارد؟
        // پس از تأیید کاربر، ثبت با guarded ادامه می‌یابد.
        if (!guarded && appointmentId == 0L) {
            // New appointments only. The open-intake lookup runs asynchronously, and this call
            // returns early at the end of the block.
            val vid = vehiclesForSelectedCustomer[vehiclePos].id
            lifecycleScope.launch {
                val openIntake = AppDatabase.getInstance(application)
                    .intakeDao().getOpenForVehicle(vid)
                // Whether or not the user is warned, saving resumes by calling this method again
                // with guarded = true. That call repeats the earlier checks and then skips this
                // block.
                if (OpenIntakeRules.warnsNewAppointment(true, openIntake?.id)) {
                    GlassDialog.showConfirm(
                        this@AddEditAppointmentActivity,
                        "این خودرو هم‌اکنون در تعمیرگاه است",
                        "این خودرو هم‌اکنون در تعمیرگاه است (پذیرش تحویل‌نشده دارد). با این حال نوبت ثبت شود؟",
                        "ثبت نوبت", "انصراف"
                    ) { validateAndSave(guarded = true) }
                } else {
                    validateAndSave(guarded = true)
                }
            }
            return
        }
        // گیت ضداسپم: فقط یک ثبت هم‌زمان مجاز است.
        if (!form.gate.begin()) return
        // Reached only after the gate has been taken. Every path from here must either call doSave
        // or release the gate, as the dismiss listener below does.
        val vehicleId = vehiclesForSelectedCustomer[vehiclePos].id

        val durationMinutes = existingAppointment?.durationMinutes ?: DEFAULT_DURATION_MINUTES
        val start = appointmentCalendar.timeInMillis
        // Int minutes times a Long gives milliseconds as a Long. For example, 60 minutes becomes
        // 3,600,000 ms after start.
        val endCandidate = start + durationMinutes * 60_000L

        // نوبت‌های هم‌پوشان فقط هشدار داده می‌شوند؛ کاربر می‌تواند ثبت را ادامه دهد.
        lifecycleScope.launch {
            val dao = AppDatabase.getInstance(application).appointmentDao()
            // appointmentId is passed so an edited appointment is not counted as conflicting with
            // itself. For new appointments it is 0.
            val conflicts = dao.findConflicts(start, endCandidate, appointmentId)
            if (conflicts.isNotEmpty()) {
                val count = conflicts.size
                // The dismiss listener also runs after confirming. This flag separates a confirmed
                // dismissal from a cancelled one, so the gate is released only when the save is
                // abandoned.
                var proceed = false
                val dlg = GlassDialog.showConfirm(
                    this@AddEditAppointmentActivity,
                    "تداخل زمانی",
                    "در این بازه زمانی $count نوبت دیگر ثبت شده است. آیا مطمئن هستید که می‌خواهید این نوبت را هم ثبت کنید؟",
                    "بله، ثبت شود",
                    getString(R.string.cancel),
                    { proceed = true; doSave(vehicleId, durationMinutes, start) }
                )
                dlg.setOnDismissListener { openDialog = null; if (!proceed) form.gate.fail() }
                openDialog = dlg
                return@launch
            }

            doSave(vehicleId, durationMinutes, start)
        }
    }

    /**
     * Reads the remaining fields, builds the Appointment and hands it to form.persist. createdLive
     * or finishLive then drives what happens next in onCreate's observers.
     */
    internal fun doSave(vehicleId: Long, durationMinutes: Int, start: Long) {
        val reason = binding.editReason.text.toString().trim()
        val note = binding.editNote.text.toString().trim()
        // در حالت محدود، بیعانهٔ قبلی دست‌نخورده می‌ماند
        val restrictedRole = RoleGuard.isLimited(this)
        // Limited roles cannot see the deposit field, so the stored amount is kept, or 0 for a new
        // appointment.
        val depositAmount = if (restrictedRole) {
            (existingAppointment?.depositAmount ?: 0L)
        } else ThousandSeparatorWatcher.readValue(binding.editDeposit)

        val currentStatus = existingAppointment?.status ?: "REGISTERED"

        // The spinner position is used directly as the enum index, relying on the order set in
        // setupReminderSpinner.
        val selectedReminderOption = AppointmentReminderOption.values()[binding.spinnerReminder.selectedItemPosition]

        val isNew = appointmentId == 0L
        // Positional arguments must follow the constructor's parameter order. Reminder-sent flags,
        // the linked service record and syncId are copied from the existing row, so an edit does
        // not reset them. A new appointment gets a fresh random UUID as its syncId.
        val appointment = Appointment(
            appointmentId,
            selectedCustomerId,
            vehicleId,
            reason,
            start,
            durationMinutes,
            note,
            currentStatus,
            selectedReminderOption.name,
            existingAppointment?.dayBeforeReminderSent ?: false,
            existingAppointment?.morningReminderSent ?: false,
            existingAppointment?.convertedServiceRecordId ?: 0L,
            depositAmount,
            existingAppointment?.syncId ?: UUID.randomUUID().toString()
        )
        // Only edits ask here. New appointments ask once in afterSms, after the SMS dialog.
        if (!isNew) {
            ensureExactAlarmAccess(appointment)
        }
        form.persist(appointment, isNew)
    }

    /**
     * یادآور دقیق در اندروید 12+ فقط با دسترسی ویژهٔ کاربر کار می‌کند؛
     * در صورت نبودِ دسترسی، صفحهٔ تنظیمات آن باز می‌شود.
     */
    private fun ensureExactAlarmAccess(appointment: Appointment) {
        // No check is needed when reminders are off or below Android 12, where
        // canScheduleExactAlarms does not exist.
        if (appointment.reminderOption == "NONE" || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val alarmManager = getSystemService(AlarmManager::class.java) ?: return
        // The settings page is opened only when exact alarms are not yet allowed.
        if (alarmManager.canScheduleExactAlarms()) return
        try {
            startActivity(Intent(
                android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:$packageName")
            ))
        } catch (_: Exception) {
            // صفحهٔ تنظیمات در دسترس نیست؛ نادیده گرفته می‌شود.
        }
    }

    // دیالوگ پیامک را وقتی پنجرهٔ دیگری باز نیست نشان می‌دهد؛ در غیر این صورت کمی بعد دوباره تلاش می‌کند.
    private fun openSmsDialogWhenFree(appointmentId: Long, retries: Int) {
        // Stops silently if the activity is going away or an SMS dialog is already up.
        if (destroying || isFinishing || smsDialogShowing) return
        val hasDialog = openDialog != null
        // While another dialog is open, this retries every 250 ms with an increasing retry count.
        // AppointmentSmsRules.shouldRetry decides when to stop waiting.
        if (AppointmentSmsRules.shouldRetry(hasDialog, retries)) {
            binding.root.postDelayed({ openSmsDialogWhenFree(appointmentId, retries + 1) }, 250)
            return
        }
        lifecycleScope.launch {
            val dao = AppDatabase.getInstance(application).appointmentDao()
            val appt = dao.getById(appointmentId)
            // If the saved appointment cannot be reloaded, the SMS flag is cleared and the screen
            // closes without any SMS.
            if (appt == null) { form.smsDialogOpen = false; finish(); return@launch }
            if (destroying || isFinishing) return@launch
            // hasDialog was taken before the coroutine started. If retries ran out while a dialog
            // was still open, the attempt is logged and reported as not shown instead of stacking
            // a second dialog.
            if (hasDialog || openDialog != null) notShown(appt, "پنجره‌ی دیگری باز بود", fromSave = true)
            else showSmsPreparedDialog(appt, fromSave = true)
        }
    }

    /**
     * Logs the NOT_SHOWN status under the appointment's syncId, shows the matching toast, then
     * continues the flow exactly as a finished SMS would.
     */
    private fun notShown(appointment: Appointment, reason: String, fromSave: Boolean) {
        AppointmentSmsLog.record(this, appointment.syncId, AppointmentSmsRules.Status.NOT_SHOWN, reason)
        Toast.makeText(this, AppointmentSmsRules.resultToast(AppointmentSmsRules.Status.NOT_SHOWN, reason), Toast.LENGTH_LONG).show()
        afterSms(appointment, fromSave)
    }

    // پایان جریان پیامک: پس از ثبت، صفحه بسته می‌شود؛ در غیر این صورت وضعیت پیامک به‌روز می‌شود
    internal fun afterSms(appointment: Appointment, fromSave: Boolean) {
        // After a save, the SMS flag is cleared, the exact-alarm check runs at most once per form,
        // and the screen closes. Opened from the edit button, only the status line is refreshed.
        if (fromSave) {
            form.smsDialogOpen = false
            if (!form.exactAlarmAsked) {
                form.exactAlarmAsked = true
                ensureExactAlarmAccess(appointment)
            }
            finish() // نوبت قبلاً ذخیره شده است
        } else {
            refreshSmsStatus(appointment)
        }
    }

    /** وضعیت پیامک نوبت از گزارش ثبت‌شده */
    private fun refreshSmsStatus(appointment: Appointment) {
        // Reads the latest log entry by syncId. A missing entry still yields text from
        // AppointmentSmsRules, with an empty time string.
        val entry = AppointmentSmsLog.get(this, appointment.syncId)
        binding.textSmsStatus.visibility = View.VISIBLE
        binding.textSmsStatus.text = AppointmentSmsRules.text(
            entry,
            entry?.let { PersianDateUtils.formatWithTime(it.at) }.orEmpty()
        )
        binding.textSmsStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (AppointmentSmsRules.isProblem(entry)) R.color.notice_critical
                else R.color.asa_text_secondary
            )
        )
    }

    // پیش‌نمایش پیام + دکمه‌های ارسال/عدم‌ارسال؛ شماره از دیتابیس به‌روز خوانده می‌شود
    private fun showSmsPreparedDialog(appointment: Appointment, fromSave: Boolean) {
        // Set synchronously, before the coroutine, so the button guard at 143 and
        // openSmsDialogWhenFree block a second dialog right away.
        smsDialogShowing = true
        lifecycleScope.launch {
            val customer = AppDatabase.getInstance(application).customerDao().getById(appointment.customerId)
            // Each early exit clears smsDialogShowing itself, because no dialog exists to clear it
            // on dismiss.
            if (customer == null) {
                smsDialogShowing = false
                notShown(appointment, "مشتری این نوبت روی گوشی پیدا نشد", fromSave); return@launch
            }
            if (customer.phone.isBlank()) {
                // مشتری شماره ندارد
                smsDialogShowing = false
                notShown(appointment, "شماره‌ی مشتری ثبت نشده است", fromSave); return@launch
            } else {
                // This is re-checked after the database read, since the activity may have started
                // closing meanwhile.
                if (destroying || isFinishing) { smsDialogShowing = false; return@launch }
                val message = AppointmentMessageHelper.buildConfirmationMessage(
                    this@AddEditAppointmentActivity, customer, appointment
                )
                val msgView = TextView(this@AddEditAppointmentActivity).apply {
                    text = "متن پیامک تایید نوبت آماده است:\n\n$message"
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(this@AddEditAppointmentActivity, R.color.asa_text_primary))
                    setPadding(20, 20, 20, 20)
                }
                // A shared flag set by SmsDialogSendAction, so the dismiss listener can tell a
                // send from a decline.
                val sent = Ref.BooleanRef()
                val dialog = GlassDialog.showCustom(
                    this@AddEditAppointmentActivity,
                    if (fromSave) "نوبت ثبت شد" else "پیامک تأیید نوبت",
                    msgView,
                    "ارسال پیامک",
                    "عدم ارسال",
                    SmsDialogSendAction(
                        sent, this@AddEditAppointmentActivity, appointment, customer, message, fromSave
                    )
                )
                openDialog = dialog
                // Cancelling by back press or an outside tap counts as a decline and continues
                // through afterSms.
                dialog.setOnCancelListener {
                    // لغو دیالوگ به‌عنوان «عدم ارسال» ثبت می‌شود.
                    AppointmentSmsLog.record(
                        this@AddEditAppointmentActivity, appointment.syncId,
                        AppointmentSmsRules.Status.DECLINED
                    )
                    afterSms(appointment, fromSave)
                }
                // Runs after every close, including after cancel. It frees the dialog slots, and
                // it refreshes the status only for the edit-button path when nothing was sent.
                dialog.setOnDismissListener {
                    openDialog = null
                    smsDialogShowing = false
                    if (!sent.element && !fromSave) {
                        refreshSmsStatus(appointment)
                    }
                }
            }
        }
    }

    internal fun sendAppointmentSms(appointment: Appointment, phone: String, message: String, fromSave: Boolean) {
        // SendSmsAction logs the outcome (sent, relayed to the manager, or failed) and then
        // continues with afterSms.
        val send = SendSmsAction(message, this, phone, appointment, fromSave)
        // With permission already granted the send runs now. Otherwise both outcomes are parked
        // until the permission result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED) {
            send()
        } else {
            pendingSmsAction = send
            // On denial, the failure is logged and a help dialog is shown. The flow continues
            // through afterSms only after that dialog completes.
            pendingSmsDenied = {
                AppointmentSmsLog.record(
                    this, appointment.syncId, AppointmentSmsRules.Status.FAILED,
                    "مجوز ارسال پیامک داده نشد"
                )
                SmsPermissionHelp.showDenied(this) {
                    afterSms(appointment, fromSave)
                }
            }
            // The result lands in requestSmsPermission, which runs one of the parked callbacks and
            // then clears both.
            requestSmsPermission.launchLocked(Manifest.permission.SEND_SMS)
        }
    }

    private fun convertToIntake() {
        // Works only once an existing appointment has loaded.
        val appt = existingAppointment ?: return
        // نوبت به فرم پذیرش تعمیرگاه منتقل می‌شود
        val intent = Intent(this, AddEditIntakeActivity::class.java)
        intent.putExtra("customer_id", appt.customerId)
        intent.putExtra("preselect_vehicle_id", appt.vehicleId)
        intent.putExtra("appointment_id", appt.id)
        intent.putExtra("prefill_complaints", appt.reason) // دلیل نوبت، شکایت اوّلیه می‌شود
        startActivity(intent)
        // This screen closes so the intake form replaces it in the back stack.
        finish()
    }

    override fun onDestroy() {
        destroying = true
        // The listener is removed before dismissing. Otherwise teardown would run its side
        // effects, such as releasing the save gate at 491 or refreshing the SMS status.
        openDialog?.setOnDismissListener(null)
        openDialog?.dismiss()
        openDialog = null
        // isFinishing is false when the system destroys the activity, for example on a
        // configuration change. Only that case abandons a pending save.
        if (!isFinishing) form.abandonPendingSave()
        super.onDestroy()
    }

    /** یادآورها از روی همهٔ نوبت‌ها دوباره زمان‌بندی می‌شوند */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, including after returning from screens this activity opens, such
        // as exact-alarm settings.
        AppointmentReminderScheduler.rescheduleAll(this)
    }
}

/*
 * Shows one customer's profile screen. It reads the customer id from the launching intent and
 * observes the customer, vehicles, service history, appointments and intakes through
 * CustomerViewModel. Each list is kept in a cache field, so the views that combine several lists
 * can be rebuilt whenever any one source emits. Timeline rows join service records with cached
 * vehicles, and status pills join intakes and appointments with cached vehicles; km labels and
 * estimates reload in lifecycleScope. Buttons open edit screens for the same customer id or send
 * SMS text, which runs at once when SEND_SMS is granted and otherwise waits in pendingSmsAction
 * for the permission result.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import ir.dordabex.customermanager.databinding.ActivityCustomerDetailBinding

import kotlinx.coroutines.launch

class CustomerDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCustomerDetailBinding
    private lateinit var viewModel: CustomerViewModel
    /**
     * Stays null until the first non-null customer emission, and the call, SMS, WhatsApp, location
     * and card handlers do nothing while it is null.
     */
    private var currentCustomer: Customer? = null
    /**
     * Stays 0 when the intent carries no customer_id extra, and that 0 is then passed to every
     * screen opened from here.
     */
    private var customerId: Long = 0L
    lateinit var vehicleAdapter: VehicleChipAdapter
    private lateinit var timelineAdapter: ServiceTimelineAdapter
    /**
     * Latest vehicle list from the observer; the intake, historical-service, timeline and status
     * code all read it rather than querying again.
     */
    var vehicleCache: List<Vehicle> = emptyList()
    private var recordCache: List<ServiceRecord> = emptyList()

    /**
     * Holds at most one deferred send, so a second request made before the permission result
     * replaces the first.
     */
    private var pendingSmsAction: (() -> Unit)? = null

    private val requestSmsPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) pendingSmsAction?.invoke()
            else SmsPermissionHelp.showDenied(this)
            // Cleared after either outcome, so a later grant cannot replay an old message.
            pendingSmsAction = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomerDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "پرونده مشتری", showBack = true)
        title = "پروفایل مشتری"

        customerId = intent.getLongExtra("customer_id", 0L)
        viewModel = ViewModelProvider(this)[CustomerViewModel::class.java]

        // ---- ساخت Adapter خودروها ----
        vehicleAdapter = VehicleChipAdapter(
            vehicles = emptyList(),
            onClick = { vehicle ->
                val intent = Intent(this, AddEditVehicleActivity::class.java)
                intent.putExtra("customer_id", customerId)
                intent.putExtra("vehicle_id", vehicle.id)
                startActivity(intent)
            }
        )
        binding.recyclerViewVehicles.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewVehicles.adapter = vehicleAdapter

        // ---- ساخت Adapter تایم‌لاین سرویس‌ها ----
        timelineAdapter = ServiceTimelineAdapter(emptyList()) { record ->
            // ویرایش سرویس با کلیک روی هر خط تاریخچه
            val intent = Intent(this, AddEditServiceActivity::class.java)
            intent.putExtra("customer_id", customerId)
            intent.putExtra("record_id", record.id)
            startActivity(intent)
        }
        binding.recyclerViewTimeline.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewTimeline.adapter = timelineAdapter

        // دکمه ثبت تعمیر گذشته برای سابقه قبل از ورود به برنامه
        binding.buttonAddHistoricalService.setOnClickListener {
            if (vehicleCache.isEmpty()) {
                Toast.makeText(this, "اول برای این مشتری خودرو ثبت کنید", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(this, AddEditServiceActivity::class.java)
            intent.putExtra("customer_id", customerId)
            // The isEmpty check above guarantees first() has an element, so the form preselects
            // the first vehicle in list order.
            intent.putExtra("preselect_vehicle_id", vehicleCache.first().id)
            startActivity(intent)
        }

        // از داشبورد با «پس از انتخاب»: پرونده باز می‌ماند و فرم پذیرش یا نوبت همان مشتری روی آن باز می‌شود.
        // Only on first creation, so a recreated profile does not open the form again.
        if (savedInstanceState == null) {
            NextStepRules.parse(intent.getStringExtra(NextStepRules.EXTRA_AFTER))?.let { after ->
                NextStepDialog.openForm(this, after, customerId, intent.getLongExtra("vehicle_id", 0L))
            }
        }

        // ---- نمایش اطلاعات مشتری ----
        val customerLive = viewModel.getByIdLive(customerId)
        // A null emission is ignored, so the views keep the last customer shown.
        customerLive.observe(this) { customer ->
            customer ?: return@observe
            currentCustomer = customer
            binding.textName.text = customer.name
            binding.textPhone.text = customer.phone
            val second = customer.secondaryPhone.trim()
            binding.textSecondaryPhone.visibility = if (second.isNotEmpty()) View.VISIBLE else View.GONE
            // The text is set even when the view is hidden, so it is already current if a later
            // emission adds a second number.
            binding.textSecondaryPhone.text = "شماره دوم: $second"
            val gender = customer.gender
            val genderText = if (gender.isNotEmpty()) "$gender - " else ""
            val city = customer.addressCity.ifEmpty { "شهر ثبت‌نشده" }
            // Gender "X" with an empty city gives "X - " followed by the city placeholder; an
            // empty gender gives the city text alone.
            binding.textGroupNote.text = genderText + city
        }

        // ---- لیست خودروها + آخرین کیلومتر با زمان ----
        val vehiclesLive = viewModel.getVehiclesForCustomer(customerId)
        vehiclesLive.observe(this) { vehicles ->
            vehicleCache = vehicles
            vehicleAdapter.updateList(vehicles)
            // refreshKm is a suspend function that reads the database, so it runs in
            // lifecycleScope and is cancelled with the activity. The estimates follow the km labels.
            lifecycleScope.launch { CustomerDetailActivityLoadEstimatesLambda(this@CustomerDetailActivity, vehicles)() }
            // The history observer also rebuilds the timeline, because it joins both caches, and
            // whichever list arrives second completes the join.
            rebuildTimeline()
            refreshCurrentStatus()
        }

        // ---- تایم‌لاین سرویس‌ها ----
        val historyLive = viewModel.getHistoryForCustomer(customerId)
        historyLive.observe(this) { records ->
            recordCache = records
            lifecycleScope.launch {
                CustomerDetailActivityLoadEstimatesLambda(this@CustomerDetailActivity, vehicleCache)()
            }
            // Called after recordCache is replaced so the targets use the new records, together
            // with whatever estimateCache holds at this moment.
            refreshVehicleTargets()
            rebuildTimeline()
            // The empty-history text appears only when the record list is empty, independent of
            // the vehicle list.
            binding.textNoHistory.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        }

        val appointmentsLive = viewModel.getAppointmentsForCustomer(customerId)
        appointmentsLive.observe(this) { rows ->
            appointmentCache = rows
            refreshCurrentStatus()
        }

        val intakesLive = viewModel.getIntakesForCustomer(customerId)
        intakesLive.observe(this) { rows ->
            intakeCache = rows
            refreshCurrentStatus()
            // Km labels are reloaded when intakes change as well as when vehicles change.
            lifecycleScope.launch { CustomerDetailActivityReloadKmLambda(this@CustomerDetailActivity)() }
        }

        // ---- دکمه‌های تماس ----
        binding.buttonCall.setOnClickListener {
            // With no second number the action runs directly on the primary phone; otherwise a
            // picker decides which number is used.
            choosePhone(CustomerDetailActivityDialLambda(this))
        }
        binding.buttonSms.setOnClickListener {
            choosePhone(CustomerDetailActivityOpenSmsLambda(this))
        }
        binding.textPhone.setOnClickListener {
            currentCustomer?.let { CustomerDetailActivityDialLambda(this)(it.phone) }
        }
        binding.textSecondaryPhone.setOnClickListener {
            // A blank or whitespace-only second number leaves the tap doing nothing.
            currentCustomer?.secondaryPhone?.trim()?.takeIf { it.isNotEmpty() }
                ?.let(CustomerDetailActivityDialLambda(this))
        }
        binding.buttonWhatsApp.setOnClickListener {
            currentCustomer?.let { MessengerHelper.sendWhatsApp(this, it.phone, "") }
        }
        binding.buttonSendLocation.setOnClickListener {
            currentCustomer?.let { sendWorkshopLocation(it) }
        }
        binding.buttonSendCard.setOnClickListener {
            currentCustomer?.let { sendCardNumbers(it) }
        }
        binding.buttonEditCustomer.setOnClickListener {
            val intent = Intent(this, AddEditCustomerActivity::class.java)
            intent.putExtra("customer_id", customerId)
            startActivity(intent)
        }

        // ---- ثبت پذیرش، نوبت و خودرو ----
        binding.buttonAddIntake.setOnClickListener {
            if (vehicleCache.isEmpty()) {
                Toast.makeText(this, "اول باید حداقل یک خودرو برای این مشتری ثبت کنید", Toast.LENGTH_LONG).show()
            } else {
                val intent = Intent(this, AddEditIntakeActivity::class.java)
                intent.putExtra("customer_id", customerId)
                startActivity(intent)
            }
        }
        binding.buttonAddAppointment.setOnClickListener {
            val intent = Intent(this, AddEditAppointmentActivity::class.java)
            intent.putExtra("customer_id", customerId)
            startActivity(intent)
        }
        binding.buttonAddVehicle.setOnClickListener {
            val intent = Intent(this, AddEditVehicleActivity::class.java)
            intent.putExtra("customer_id", customerId)
            startActivity(intent)
        }
        binding.buttonInfoServiceHistory.setOnClickListener {
            GlassDialog.showMessage(
                this,
                "تاریخچه خدمات",
                "فهرست سرویس‌ها و تعمیرات انجام‌شده برای خودرو است. جزئیات عملیات، قطعات، هزینه‌ها، فاکتور، یادداشت فنی و تصاویر هر خدمت از این بخش قابل مشاهده است."
            )
        }
    }

    suspend fun refreshKm(vehicles: List<Vehicle>) {
        val ids = vehicles.map { it.id }
        // With no vehicles the database is not queried and every vehicle would fall back to its
        // stored mileage.
        val readings: List<OdometerRules.Reading> = if (ids.isEmpty()) emptyList() else {
            AppDatabase.getInstance(application).odometerDao().readingsFor(ids, ids)
                .map { OdometerRules.Reading(it.vehicleId, it.time, it.km) }
        }
        // Labels are keyed by vehicle id, so each chip looks up its own text; latestFor receives
        // the vehicle's currentMileage along with the readings.
        vehicleAdapter.setKmTexts(vehicles.associate { v ->
            v.id to OdometerRules.label(
                OdometerRules.latestFor(v.id, readings, v.currentMileage),
                CustomerDetailActivityFormatKmLambda, CustomerDetailActivityFormatDateLambda
            )
        })
    }

    var estimateCache: Map<Long, MileagePredictor.Result> = emptyMap()
    private var appointmentCache: List<Appointment> = emptyList()
    private var intakeCache: List<Intake> = emptyList()

    /**
     * Uses the default time zone's Calendar, so the result is local midnight of the current day in
     * milliseconds.
     */
    private fun startOfToday(): Long {
        val c = java.util.Calendar.getInstance()
        c.set(java.util.Calendar.HOUR_OF_DAY, 0)
        c.set(java.util.Calendar.MINUTE, 0)
        c.set(java.util.Calendar.SECOND, 0)
        c.set(java.util.Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /**
     * For example, any time from 23:59 yesterday back counts as before today, while 00:00 today
     * does not.
     */
    private fun isBeforeToday(timeMillis: Long): Boolean = timeMillis < startOfToday()

    private fun refreshCurrentStatus() {
        val rows = OrderStatusRules.rows(
            intakes = intakeCache.map {
                OrderStatusRules.IntakeInfo(it.id, it.vehicleId, it.status, it.intakeDate)
            },
            appointments = appointmentCache.map {
                OrderStatusRules.AppointmentInfo(it.id, it.vehicleId, it.status, it.appointmentTime)
            },
            startOfToday = startOfToday()
        )

        val container = binding.layoutOrderStatuses
        // The container is cleared on every call so repeated observer emissions do not stack
        // duplicate pills; it is hidden when there are no rows.
        container.removeAllViews()
        container.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        val density = resources.displayMetrics.density

        rows.forEach { row ->
            val vehicle = vehicleCache.firstOrNull { it.id == row.vehicleId }
            // A vehicle with model and plate gives "model — plate"; a row whose vehicle is not in
            // vehicleCache has both parts null and falls back to the placeholder.
            val title = listOfNotNull(
                vehicle?.let { VehicleLabels.ofOr(it.model, "خودرو") },
                vehicle?.plateNumber?.takeIf { it.isNotBlank() }?.let { PlateHelper.displayWithIran(it) }
            ).joinToString(" — ").ifEmpty { "خودرو" }

            val pill = TextView(this).apply {
                background = ContextCompat.getDrawable(context, R.drawable.bg_stat_pill)
                // Sizes are dp converted with the screen density; at density 2.0 the padding is
                // 28px sideways and 24px vertically, and minHeight is 96px.
                setPadding((14 * density).toInt(), (12 * density).toInt(), (14 * density).toInt(), (12 * density).toInt())
                textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
                minHeight = (48 * density).toInt()
            }
            pill.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also {
                val m = (6 * density).toInt()
                it.setMargins((12 * density).toInt(), m, (12 * density).toInt(), 0)
            }
            if (row.isAppointment) {
                StatusStyle.apply(
                    pill,
                    StatusStyle.activeAppointment(),
                    "$title\nثبت نوبت — ${PersianDateUtils.format(row.dateMillis)} ساعت ${PersianDateUtils.formatTimeOnly(row.dateMillis)}\n${OrderNavigation.hint(row)}"
                )
            } else {
                // row.status must match an IntakeStatus constant name exactly, since Enum.valueOf
                // throws IllegalArgumentException for any other string.
                val status = IntakeStatus.valueOf(row.status)
                val style = StatusStyle.forIntake(status)
                // A RECEIVED intake dated before local midnight gets the alternative label, while
                // its colours still come from the RECEIVED style.
                val displayLabel = if (status == IntakeStatus.RECEIVED && isBeforeToday(row.dateMillis)) {
                    "پذیرش شده از گذشته"
                } else {
                    style.label
                }
                StatusStyle.apply(
                    pill,
                    style,
                    "$title\n$displayLabel — ${PersianDateUtils.format(row.dateMillis)}\n${OrderNavigation.hint(row)}"
                )
            }
            // Each pill opens the row's destination and reference id, with the customer id passed
            // along.
            pill.setOnClickListener {
                OrderNavigation.open(this, row.destination, row.refId, customerId)
            }
            container.addView(pill)
        }
    }

    private fun sendWorkshopLocation(customer: Customer) {
        val mapsLink = WorkshopPrefs.getMapsLink(this)
        val workshopName = WorkshopPrefs.getWorkshopName(this).ifEmpty { "تعمیرگاه" }
        val address = WorkshopPrefs.getAddress(this)
        // At least one of the maps link and the address must be set; a workshop name alone is not
        // enough to send.
        if (mapsLink.isEmpty() && address.isEmpty())
        {
            Toast.makeText(this, "ابتدا آدرس یا لینک موقعیت تعمیرگاه را در تنظیمات وارد کنید", Toast.LENGTH_LONG).show()
            return
        }

        // Lines are greeting, name header, then address and link only if each is non-empty, so
        // nothing is left blank.
        val message = buildString {
            append("${GreetingHelper.titleFor(customer)}،\n")
            append("موقعیت $workshopName:\n")
            if (address.isNotEmpty()) append("$address\n")
            if (mapsLink.isNotEmpty()) append(mapsLink)
        }

        // The text is split into SMS-sized parts and sent through SmsGateway; a toast reports
        // success or failure.
        val action = CustomerDetailSendAction(message, this, customer)
        // The same permission gate is used for card sending; without permission the action waits
        // for the launcher callback above.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            action()
        } else {
            pendingSmsAction = action
            requestSmsPermission.launchLocked(Manifest.permission.SEND_SMS)
        }
    }

    private fun formatIban(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        val upper = raw.trim().uppercase()
        // Only digits are kept from the input; "ir12 3456 7890" becomes digits "1234567890", is
        // chunked to "1234 5678 90", and is returned as "IR1234 5678 90".
        val clean = (if (upper.startsWith("IR")) "IR$digits" else "IR$digits")
            .removePrefix("IR")
            .chunked(4)
            .joinToString(" ")
        return "IR$clean"
    }

    private fun sendCardNumbers(customer: Customer) {
        if (!WorkshopPrefs.hasBankInfo(this)) {
            Toast.makeText(this,
                "ابتدا شماره کارت را در تنظیمات → اطلاعات تعمیرگاه وارد کنید",
                Toast.LENGTH_LONG).show()
            return
        }

        // Checks slots 1 to 4 and drops a slot only when number, owner and IBAN are all empty,
        // keeping the slot number with each label because skipped slots shift dialog positions.
        val available = (1..4).mapNotNull { i ->
            val num = getBankCard(i)
            val owner = getBankCardOwner(i)
            val iban = getBankIban(i)
            if (num.isEmpty() && owner.isEmpty() && iban.isEmpty()) null
            else i to buildString {
                append("کارت $i")
                if (owner.isNotEmpty()) append(" — $owner")
                if (num.isNotEmpty()) append("\n$num")
                if (iban.isNotEmpty()) append("\n" + formatIban(iban))
            }
        }
        // Reached when hasBankInfo passed but every one of the four slots was empty.
        if (available.isEmpty()) {
            Toast.makeText(this, "اطلاعات کارتی ثبت نشده است", Toast.LENGTH_SHORT).show()
            return
        }

        GlassDialog.showSingleSelect(
            this,
            "انتخاب کارت برای ارسال",
            available.map { it.second },
            "جستجو...",
            onSelected = CustomerDetailActivityCardPickedLambda(available, this, customer)
        )
    }

    /**
     * Any index other than 1, 2 or 3 falls to the else branch and reads slot 4; the same holds for
     * the owner and IBAN getters below.
     */
    private fun getBankCard(i: Int): String =
        when (i) { 1 -> WorkshopPrefs.getCard1(this); 2 -> WorkshopPrefs.getCard2(this)
                   3 -> WorkshopPrefs.getCard3(this); else -> WorkshopPrefs.getCard4(this) }

    private fun getBankCardOwner(i: Int): String =
        when (i) { 1 -> WorkshopPrefs.getCard1Owner(this); 2 -> WorkshopPrefs.getCard2Owner(this)
                   3 -> WorkshopPrefs.getCard3Owner(this); else -> WorkshopPrefs.getCard4Owner(this) }

    private fun getBankIban(i: Int): String =
        when (i) { 1 -> WorkshopPrefs.getAccount1(this); 2 -> WorkshopPrefs.getAccount2(this)
                   3 -> WorkshopPrefs.getAccount3(this); else -> WorkshopPrefs.getAccount4(this) }

    fun sendSelectedCard(customer: Customer, cardNumber: Int) {
        val workshopName = WorkshopPrefs.getWorkshopName(this).ifEmpty { "تعمیرگاه" }
        val cardNum   = getBankCard(cardNumber)
        val cardOwner = getBankCardOwner(cardNumber)
        val iban      = getBankIban(cardNumber)

        val message = buildString {
            append("${GreetingHelper.titleFor(customer)}،\n")
            append("اطلاعات پرداخت $workshopName:\n")
            // The owner is appended only when a card number exists; a slot with only an IBAN sends
            // just the IBAN line.
            if (cardNum.isNotEmpty()) {
                append("شماره کارت: $cardNum")
                if (cardOwner.isNotEmpty()) append(" - $cardOwner")
                append("\n")
            }
            if (iban.isNotEmpty()) append("شبا: ${formatIban(iban)}\n")
            // The workshop name always ends the message, so a slot with neither card nor IBAN
            // still sends greeting, header and name.
            append("$workshopName")
        }

        val action = CustomerDetailActivitySendCardAction(message, this, customer, cardNumber)
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.SEND_SMS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            action()
        } else {
            pendingSmsAction = action
            requestSmsPermission.launchLocked(Manifest.permission.SEND_SMS)
        }
    }


    // کیلومتر هدف سرویس بعدی روی کارت خودرو نمایش داده می‌شود
    fun refreshVehicleTargets() {
        val intervalKm = ReminderPrefs.getServiceIntervalKm(this)
        // The caches are copied to locals before launch so the coroutine works on the lists as
        // they were at call time, even if observers replace them meanwhile.
        val vehicles = vehicleCache
        val records = recordCache
        val estimates = estimateCache
        lifecycleScope.launch {
            CustomerDetailActivityRefreshTargetsLambda(vehicles, this@CustomerDetailActivity, estimates, records, intervalKm.toLong())()
        }
    }

    private fun rebuildTimeline() {
        val vehiclesById = vehicleCache.associateBy { it.id }
        // A record whose vehicle id is not in vehicleCache gets a null vehicle rather than being
        // dropped, so the count always equals recordCache.
        val items = recordCache.map { TimelineItem(it, vehiclesById[it.vehicleId]) }
        timelineAdapter.updateList(items)
    }

    private fun choosePhone(onPicked: (String) -> Unit) {
        val c = currentCustomer ?: return
        val secondary = c.secondaryPhone.trim()
        // A blank second number skips the dialog, and the primary phone is used as stored, without
        // trimming.
        if (secondary.isEmpty()) { onPicked(c.phone); return }
        val primary = "شماره اصلی: ${c.phone}"
        val second = "شماره دوم: $secondary"
        GlassDialog.showSingleSelect(
            this,
            "کدام شماره؟",
            listOf(primary, second),
            showSearch = false,
            onSelected = CustomerDetailActivityChoosePhoneLambda(onPicked, primary, c, secondary)
        )
    }
}

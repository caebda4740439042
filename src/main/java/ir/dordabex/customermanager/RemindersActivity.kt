/*
 * Shows service reminders in three buckets (due today, due in the coming week, overdue) and texts
 * the customers a user selects. Six LiveData queries each store their list in a field and call
 * refreshBuckets, which merges those lists with mileage-based predicted dates and fills three
 * adapters. loadPredictions fills the predicted list in a coroutine and then also calls
 * refreshBuckets. Sending goes through a confirm dialog and a SEND_SMS permission check before
 * performSend. performSend marks each sent reminder and reloads predictions. The day and week
 * bounds are set once in onCreate and shared by the queries and the prediction filter.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.SmsManager
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ir.dordabex.customermanager.databinding.ActivityRemindersBinding
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RemindersActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRemindersBinding
    private lateinit var todayAdapter: ReminderAdapter
    private lateinit var weekAdapter: ReminderAdapter
    private lateinit var overdueAdapter: ReminderAdapter

    /**
     * These lists start empty so refreshBuckets can run before all six queries have delivered;
     * each observer replaces only its own list.
     */
    private var todayRecords: List<ServiceRecord> = emptyList()
    private var weekRecords: List<ServiceRecord> = emptyList()
    private var overdueRecords: List<ServiceRecord> = emptyList()
    private var todayExtras: List<ServiceReminder> = emptyList()
    private var weekExtras: List<ServiceReminder> = emptyList()
    private var overdueExtras: List<ServiceReminder> = emptyList()
    // یادآوری‌های کیلومتری همراه با تاریخ پیش‌بینی‌شدهٔ رسیدن به کیلومتر
    private var predicted: List<Pair<ServiceRecord, Long>> = emptyList()
    // محاسبهٔ در جریان سبدها؛ با هر محاسبهٔ تازه لغو می‌شود
    private var refreshJob: Job? = null
    /**
     * These are epoch-millisecond bounds set only in onCreate, so they stay fixed for the life of
     * the activity.
     */
    private var startOfDay = 0L
    private var endOfDay = 0L
    private var endOfWeek = 0L

    /**
     * This holds the send to run after the permission result arrives; it is set before asking so
     * the callback has something to invoke.
     */
    private var pendingSendAction: (() -> Unit)? = null
    /**
     * It is registered as a property initializer so registration happens before the activity
     * starts, as the Activity Result API requires. A denial shows help instead of sending.
     */
    private val requestSmsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pendingSendAction?.invoke() else SmsPermissionHelp.showDenied(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This returns before any view is inflated or any query is observed if the activity is
        // already finishing.
        if (isFinishing) return
        // Without the REMINDERS entitlement the screen closes itself instead of showing anything.
        if (!EntitlementManager.requireFeature(this, EntitlementManager.Feature.REMINDERS)) {
            finish()
            return
        }
        binding = ActivityRemindersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "یادآوری\u200cها", true)
        showScheduleNote()
        setTitle("سررسیدهای سرویس")

        todayAdapter = ReminderAdapter(emptyList())
        weekAdapter = ReminderAdapter(emptyList())
        overdueAdapter = ReminderAdapter(emptyList())

        binding.recyclerViewToday.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewToday.adapter = todayAdapter
        binding.recyclerViewWeek.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewWeek.adapter = weekAdapter
        binding.recyclerViewOverdue.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewOverdue.adapter = overdueAdapter

        val db = AppDatabase.getInstance(application)
        // The calendar is truncated to local midnight, so startOfDay is the first millisecond of
        // today.
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        startOfDay = cal.timeInMillis
        endOfDay = startOfDay + 24L * 60 * 60 * 1000
        // This is 8 days after midnight, or 7 days after endOfDay. For example, if today starts at
        // day 0, the week bucket spans day 1 midnight up to day 8 midnight.
        endOfWeek = startOfDay + 8L * 24 * 60 * 60 * 1000 // 7 روز آینده

        // Each of the six observers replaces one field and then recomputes all three buckets
        // together.
        db.serviceRecordDao().getDueToday(startOfDay, endOfDay).observe(this) {
            todayRecords = it
            refreshBuckets()
        }
        db.serviceRecordDao().getDueThisWeek(endOfDay, endOfWeek).observe(this) {
            weekRecords = it
            refreshBuckets()
        }
        db.serviceRecordDao().getOverdue(startOfDay).observe(this) {
            overdueRecords = it
            refreshBuckets()
        }
        db.serviceReminderDao().getDueToday(startOfDay, endOfDay).observe(this) {
            todayExtras = it
            refreshBuckets()
        }
        db.serviceReminderDao().getDueThisWeek(endOfDay, endOfWeek).observe(this) {
            weekExtras = it
            refreshBuckets()
        }
        db.serviceReminderDao().getOverdue(startOfDay).observe(this) {
            overdueExtras = it
            refreshBuckets()
        }

        // پیش‌بینی تاریخ رسیدن به کیلومتر سرویس
        loadPredictions()

        // Each button sends only the checked items of its own list.
        binding.buttonSendToday.setOnClickListener { confirmAndSend(todayAdapter) }
        binding.buttonSendWeek.setOnClickListener { confirmAndSend(weekAdapter) }
        binding.buttonSendOverdue.setOnClickListener { confirmAndSend(overdueAdapter) }
    }

    // برای هر یادآوری کیلومتری در انتظار (ثبت‌شده + مجازی) تخمین کیلومتر خودرو را می‌گیرد
    // و تاریخ رسیدن را پیش‌بینی می‌کند؛ پس از محاسبه در سبدها ادغام می‌شوند.
    // فقط وقتی پیش‌بینی کیلومتر روشن است.
    private fun loadPredictions() {
        // When prediction is off, the predictions are cleared and the buckets refreshed, so
        // earlier predicted items disappear.
        if (!ReminderPrefs.isPredictedMileageEnabled(this)) {
            predicted = emptyList()
            refreshBuckets()
            return
        }
        lifecycleScope.launch {
            val db = AppDatabase.getInstance(application)
            val real = db.serviceRecordDao().getPendingMileageReminders()
            val extras = db.serviceReminderDao().getPendingMileage()
            // Real records and virtualized extras are combined into one list of ServiceRecord, so
            // both kinds get a predicted date.
            val candidates = real + ReminderRefs.virtualize(db, extras)
            val estimates = MileageEstimates.forVehicles(
                this@RemindersActivity, candidates.map { it.vehicleId }
            )
            // A vehicle with no mileage estimate drops out. Each remaining record is paired with
            // the millisecond date returned by dateForKm.
            predicted = candidates.mapNotNull { r ->
                val est = estimates[r.vehicleId] ?: return@mapNotNull null
                r to MileagePredictor.dateForKm(est, r.dueMileageKm)
            }
            // lifecycleScope runs on the main thread, so predicted is written and read there along
            // with the other fields.
            refreshBuckets()
        }
    }

    private fun showScheduleNote() {
        val ctx = this
        // nextRun also returns a skip reason. When that reason is non-null, the note says the
        // automatic send is postponed to the shown date.
        val (next, skipReason) = ReminderWorkScheduler.nextRun(ctx)
        val time = ReminderPrefs.formatTime(ReminderPrefs.getSendMinutes(ctx))
        val dateText = PersianDateUtils.formatWithDayName(next) + "، ساعت $time"
        binding.textReminderScheduleNote.text =
            if (skipReason != null) "امروز تعطیل است ($skipReason)؛ ارسال خودکار یادآوری\u200cها به $dateText موکول شد."
            else "ارسال خودکار بعدی: $dateText"
        binding.textReminderScheduleNote.visibility = View.VISIBLE
    }

    // سبدها = یادآوری‌های واقعی/مجازی به‌اضافهٔ پیش‌بینی‌ها، بر اساس تاریخ رسیدنِ مؤثر.
    // پیش‌بینی‌هایی که در سبدی هستند دوباره افزوده نمی‌شوند؛ موارد بدون مشتری حذف می‌شوند.
    // هر فراخوانی، محاسبهٔ قبلی را لغو می‌کند تا سبدها با هم ناهماهنگ نشوند.
    private fun refreshBuckets() {
        // The previous job is cancelled so that an older computation cannot finish later and
        // overwrite newer lists. Cancellation takes effect at its next suspension point, such as a
        // DAO call.
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
        val db = AppDatabase.getInstance(application)
        val tAll = todayRecords + ReminderRefs.virtualize(db, todayExtras)
        val wAll = weekRecords + ReminderRefs.virtualize(db, weekExtras)
        val oAll = overdueRecords + ReminderRefs.virtualize(db, overdueExtras)
        // A prediction whose record id already sits in a bucket is skipped, so no reminder appears
        // twice.
        val assigned = (tAll + wAll + oAll).map { it.id }.toSet()
        val unassigned = predicted.filter { it.first.id !in assigned }
        // The ranges are half-open. A predicted date exactly at endOfDay goes to the week bucket,
        // not today. Predictions at or after endOfWeek are shown in no bucket.
        val todayItems = toItems(tAll, unassigned.filter { it.second in startOfDay until endOfDay })
        val weekItems = toItems(wAll, unassigned.filter { it.second in endOfDay until endOfWeek })
        // Any predicted date before midnight today counts as overdue, however old it is.
        val overdueItems = toItems(oAll, unassigned.filter { it.second < startOfDay })

        todayAdapter.updateList(todayItems)
        // An empty bucket shows its empty text and hides its send button, so a bucket with nothing
        // in it can't be sent.
        binding.textEmptyToday.visibility = if (todayItems.isEmpty()) View.VISIBLE else View.GONE
        binding.buttonSendToday.visibility = if (todayItems.isEmpty()) View.GONE else View.VISIBLE

        weekAdapter.updateList(weekItems)
        binding.textEmptyWeek.visibility = if (weekItems.isEmpty()) View.VISIBLE else View.GONE
        binding.buttonSendWeek.visibility = if (weekItems.isEmpty()) View.GONE else View.VISIBLE

        overdueAdapter.updateList(overdueItems)
        binding.textEmptyOverdue.visibility = if (overdueItems.isEmpty()) View.VISIBLE else View.GONE
        binding.buttonSendOverdue.visibility = if (overdueItems.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    // رکوردها و پیش‌بینی‌ها را به آیتم‌های نمایشی با مشتری‌شان تبدیل می‌کند.
    private suspend fun toItems(
        records: List<ServiceRecord>,
        extra: List<Pair<ServiceRecord, Long>>
    ): List<ReminderItem> {
        val db = AppDatabase.getInstance(application)
        // Items whose vehicle or customer can't be found are dropped. Query results carry no extra
        // due date, while predictions pass their predicted millis as the third argument.
        val fromRecords = records.mapNotNull { r -> customerOf(db, r)?.let { ReminderItem(it, r) } }
        val fromExtras = extra.mapNotNull { (r, due) -> customerOf(db, r)?.let { ReminderItem(it, r, due) } }
        return fromRecords + fromExtras
    }

    /**
     * This does two lookups, first the vehicle and then its owner, and returns null if either one
     * is missing.
     */
    private suspend fun customerOf(db: AppDatabase, r: ServiceRecord): Customer? {
        val vehicle = db.vehicleDao().getById(r.vehicleId) ?: return null
        return db.customerDao().getById(vehicle.customerId)
    }

    private fun confirmAndSend(adapter: ReminderAdapter) {
        // The selection is captured before the dialog opens, so the count shown matches exactly
        // what performSend receives.
        val selected = adapter.getSelectedItems()
        if (selected.isEmpty()) {
            Toast.makeText(this, "حداقل یک مورد را انتخاب کنید", Toast.LENGTH_SHORT).show()
            return
        }
        GlassDialog.showConfirm(
            this,
            getString(R.string.confirm_send_title),
            getString(R.string.confirm_send_message, selected.size),
            getString(R.string.confirm),
            getString(R.string.cancel)
        ) {
            // The same stored action runs either right away or from the permission callback.
            pendingSendAction = { performSend(selected) }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED) {
                pendingSendAction?.invoke()
            } else {
                launchLocked(requestSmsPermission, Manifest.permission.SEND_SMS)
            }
        }
    }

    private fun performSend(selected: List<ReminderItem>) {
        // The manager here only splits the text into SMS-sized parts; SmsGateway does the actual
        // sending.
        val smsManager = SmsManager.getDefault()
        val db = AppDatabase.getInstance(application)
        lifecycleScope.launch {
            var sentCount = 0
            // Items are sent one after another. Each has its own try, so a failure on one skips
            // only that item, and sentCount counts only items that reached markSent.
            for (item in selected) {
                try {
                    // متن پیام با اطلاعات مشتری، سرویس و خودرو ساخته می‌شود
                    val vehicle = db.vehicleDao().getById(item.record.vehicleId)
                    val text = ReminderPrefs.buildMessage(this@RemindersActivity, item.customer, item.record, vehicle)
                    val parts = smsManager.divideMessage(text)
                    SmsGateway.send(this@RemindersActivity, item.customer.phone, parts)
                    // ارسال این یادآوری ثبت می‌شود
                    ReminderRefs.markSent(db, item.record.id)
                    sentCount++
                } catch (_: Exception) { /* خطا برای یک مورد مانع بقیه نشود */ }
            }
            // The count reported is the number of successes, which can be less than the number
            // selected.
            Toast.makeText(this@RemindersActivity, "پیامک برای $sentCount نفر ارسال شد", Toast.LENGTH_LONG).show()
            // Reloading the predictions ends in refreshBuckets, so the buckets are rebuilt after
            // sending.
            loadPredictions() // سبد پس از ارسال بازمحاسبه شود
        }
    }
}

package ir.dordabex.customermanager

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * منطق ذخیره‌سازی فرم نوبت؛ ذخیره در [viewModelScope] اجرا می‌شود و وضعیت فرم در
 * [SavedStateHandle] نگه داشته می‌شود.
 */
class AppointmentFormViewModel(
    app: Application,
    private val savedState: SavedStateHandle
) : AndroidViewModel(app) {

    // ───────────────────── فیلدهای فرم ─────────────────────

    var customerId: Long
        get() = savedState["ap_customer"] ?: 0L
        set(v) { savedState["ap_customer"] = v }
    /**
     * 0 means not set, as with the other Long fields here.
     */
    var vehicleId: Long
        get() = savedState["ap_vehicle"] ?: 0L
        set(v) { savedState["ap_vehicle"] = v }
    var timeMillis: Long
        get() = savedState["ap_time"] ?: 0L
        set(v) { savedState["ap_time"] = v }
    var createdId: Long
        get() = savedState["ap_created"] ?: 0L
        set(v) { savedState["ap_created"] = v }
    var smsDialogOpen: Boolean
        get() = savedState["ap_sms"] ?: false
        set(v) { savedState["ap_sms"] = v }
    var exactAlarmAsked: Boolean
        get() = savedState["ap_alarm"] ?: false
        set(v) { savedState["ap_alarm"] = v }

    /** شناسهٔ ردیف درج‌شده، حتی اگر مراحل بعدی ذخیره ناموفق بوده باشد (۰ یعنی هنوز درج نشده). */
    private var insertedId: Long
        get() = savedState["ap_inserted"] ?: 0L
        set(v) { savedState["ap_inserted"] = v }

    /** پس از ذخیرهٔ موفق ویرایش روشن می‌شود؛ از طریق [finishLive] دیده می‌شود. */
    private var finishFlag: Boolean
        get() = savedState["ap_finish"] ?: false
        set(v) { savedState["ap_finish"] = v }

    /** شناسهٔ نوبت تازه ثبت‌شده (۰ یعنی هنوز ثبت نشده). */
    val createdLive: LiveData<Long> = savedState.getLiveData("ap_created", 0L)
    val finishLive: LiveData<Boolean> = savedState.getLiveData("ap_finish", false)

    /** اگر نتیجهٔ ذخیره از قبل در وضعیت ذخیره‌شده باشد، درگاه با همان نتیجه بازیابی می‌شود. */
    val gate = SaveGate().also { g ->
        val hasResult = createdId > 0 || finishFlag
        // A result still held after state restore keeps the gate succeeded instead of reopening
        // it.
        g.restore(hasResult)
    }

    /** در طول اجرای [persist] روشن است. */
    @Volatile var persisting = false
        private set

    /** اگر ذخیره‌ای در جریان نباشد، درگاه ذخیره را ناموفق می‌کند. */
    fun abandonPendingSave() { if (!persisting) gate.fail() }

    /**
     * نوبت را درج یا به‌روزرسانی می‌کند و یادآوری آن را برنامه‌ریزی می‌کند؛ در صورت خطا پیام
     * نمایش می‌دهد.
     */
    fun persist(appointment: Appointment, isNew: Boolean) {
        // Set before launching, so a call to abandonPendingSave made before the coroutine starts
        // does not fail the gate.
        persisting = true
        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                val dao = AppDatabase.getInstance(app).appointmentDao()
                if (isNew) {
                    val id = if (insertedId > 0) {
                        insertedId.also { withContext(Dispatchers.IO) { dao.update(appointment.copy(it)) } }
                    } else {
                        withContext(Dispatchers.IO) { dao.insert(appointment) }.also { insertedId = it }
                    }
                    AppointmentReminderScheduler.schedule(app, appointment.copy(id))
                    gate.succeed()
                    smsDialogOpen = true
                    // Written last: createdLive fires on this write, and by then the gate has
                    // succeeded and smsDialogOpen is already true.
                    createdId = id
                } else {
                    withContext(Dispatchers.IO) { dao.update(appointment) }
                    AppointmentReminderScheduler.schedule(app, appointment)
                    gate.succeed()
                    finishFlag = true
                }
            } catch (e: Exception) {
                // Any exception, from the database or from scheduling, fails the gate and leaves
                // createdId and finishFlag unchanged.
                gate.fail()
                Toast.makeText(getApplication(), "ذخیره ممکن نشد؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show()
            } finally {
                // Reset on success, failure or cancellation, so abandonPendingSave can fail the
                // gate again.
                persisting = false
            }
        }
    }
}

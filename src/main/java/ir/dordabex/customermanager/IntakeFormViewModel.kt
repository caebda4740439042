package ir.dordabex.customermanager

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlin.jvm.Volatile
import kotlinx.coroutines.launch

/**
 * Owns the async intake-save state so it survives a configuration change or process
 * death. The seed values (vehicle, date, appointment link) and the created / ready /
 * sms / finish flags are kept in the [SavedStateHandle]; the one-shot persistence
 * ([persist]) is guarded by its [SaveGate].
 */
class IntakeFormViewModel(app: Application, private val h: SavedStateHandle) :
    AndroidViewModel(app) {

    // One-shot save gate, restored as already passed once an intake was created or the
    // form was told to finish.
    val gate = SaveGate().also {
        // createdIntakeId and finishFlag are getters over h with no backing field. Reading them
        // here, before their declarations, already sees the restored state.
        it.restore(createdIntakeId > 0L || finishFlag)
    }

    var vehicleId: Long
        get() = h.get<Long>("in_vehicle") ?: 0L
        set(v) { h["in_vehicle"] = v }

    var intakeDateMillis: Long
        get() = h.get<Long>("in_date") ?: 0L
        set(v) { h["in_date"] = v }

    var linkedAppointmentId: Long
        get() = h.get<Long>("in_appt") ?: -1L
        set(v) { h["in_appt"] = v }

    /** id of the created intake once asynchronous addition completed (0 = none yet). */
    var createdIntakeId: Long
        get() = h.get<Long>("in_created") ?: 0L
        set(v) { h["in_created"] = v }

    var smsDialogOpen: Boolean
        get() = h.get<Boolean>("in_sms") ?: false
        set(v) { h["in_sms"] = v }

    /** The ready-notification dialog is open. */
    var readyDialogOpen: Boolean
        get() = h.get<Boolean>("in_ready") ?: false
        set(v) { h["in_ready"] = v }

    val readyLive: LiveData<Boolean> = h.getLiveData("in_ready", false)
    var readyVehicleId: Long
        get() = h.get<Long>("in_ready_vehicle") ?: 0L
        set(v) { h["in_ready_vehicle"] = v }

    /**
     * This uses the same key as createdIntakeId, so writes through that setter reach observers.
     */
    val createdLive: LiveData<Long> = h.getLiveData("in_created", 0L)

    private var finishFlag: Boolean
        get() = h.get<Boolean>("in_finish") ?: false
        set(v) { h["in_finish"] = v }

    /** Finish sentinel. */
    val finishLive: LiveData<Boolean> = h.getLiveData("in_finish", false)

    /** True while the save job is running. Volatile: read on the main thread,
     *  written from the coroutine. */
    @Volatile
    var persisting = false
        private set

    /**
     * The activity left (or is leaving). If no save is in flight, fail the gate.
     * No-op while a save is running.
     */
    fun abandonPendingSave() {
        // A running save settles the gate itself through succeed or fail.
        if (!persisting) gate.fail()
    }

    /**
     * Runs the [intake] insert/update and its side effects (mileage write-back,
     * appointment CONVERTED) on [viewModelScope].
     */
    fun persist(
        intake: Intake, vehicleId: Long, mileage: Long, isNew: Boolean,
        linkedAppointmentId: Long, previousStatus: String?
    ) {
        // This is set before launch, so an abandonPendingSave between this call and the coroutine
        // start leaves the gate open.
        persisting = true
        viewModelScope.launch {
            val appCtx = getApplication<Application>()
            try {
                val db = AppDatabase.getInstance(appCtx)
                // Write the entered mileage back to the vehicle.
                if (mileage > 0) {
                    val vDao = db.vehicleDao()
                    vDao.getById(vehicleId)?.let {
                        vDao.update(it.copy(currentMileage = mileage))
                    }
                }
                val intakeDao = db.intakeDao()
                if (!isNew) {
                    intakeDao.update(intake)
                    gate.succeed()
                    // Ready-notification flow: only on a transition into READY.
                    if (intake.status == "READY" && previousStatus != "READY") {
                        readyVehicleId = vehicleId
                        readyDialogOpen = true
                    } else finishFlag = true
                } else {
                    val newId = intakeDao.insert(intake)
                    EntitlementManager.recordFreeReception(appCtx)
                    // A new intake created from an appointment converts that appointment and
                    // cancels its reminder, once the intake row exists.
                    if (linkedAppointmentId != 0L) {
                        val apDao = db.appointmentDao()
                        apDao.getById(linkedAppointmentId)?.let {
                            // The reminder is cancelled before the status write, so a failing update
                            // still leaves it cancelled.
                            AppointmentReminderScheduler.cancel(appCtx, it.id)
                            apDao.update(it.copy(status = "CONVERTED"))
                        }
                    }
                    gate.succeed()
                    smsDialogOpen = true
                    // This is assigned after smsDialogOpen, so a createdLive observer already sees
                    // the dialog flag set.
                    createdIntakeId = newId
                }
            } catch (e: Exception) {
                // The mileage and appointment writes done earlier in this block are not undone.
                // Only the gate and a toast report the failure.
                gate.fail()
                Toast.makeText(appCtx, "ذخیره ممکن نشد؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show()
            } finally {
                // This runs on success and failure alike, so abandonPendingSave can fail the gate
                // afterwards.
                persisting = false
            }
        }
    }

    val nextGate = SaveGate()
}

package ir.dordabex.customermanager

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Keeps the service form's input in a [SavedStateHandle] so it survives configuration changes
 * and process recreation, and saves the finished service record.
 */
class ServiceFormViewModel(
    app: Application,
    private val h: SavedStateHandle
) : AndroidViewModel(app) {

    companion object {
        private const val KEY_VEHICLE = "sv_vehicle"
        private const val KEY_DATE = "sv_date"
        private const val KEY_DUE = "sv_due"
        private const val KEY_KM = "sv_km"
        private const val KEY_DUE_KM = "sv_due_km"
        private const val KEY_MODE = "sv_mode"
        private const val KEY_FAULTS = "sv_faults"
        private const val KEY_SVCS = "sv_services"
        private const val KEY_FINISH = "sv_finish"
    }

    var vehicleId: Long
        get() = h.get<Long>(KEY_VEHICLE) ?: 0L
        set(v) = h.set(KEY_VEHICLE, v)

    var serviceDateMillis: Long
        get() = h.get<Long>(KEY_DATE) ?: 0L
        set(v) = h.set(KEY_DATE, v)

    var dueDateMillis: Long
        get() = h.get<Long>(KEY_DUE) ?: 0L
        set(v) = h.set(KEY_DUE, v)

    var serviceOdometerKm: Long
        get() = h.get<Long>(KEY_KM) ?: 0L
        set(v) = h.set(KEY_KM, v)

    var dueMileageKm: Long
        get() = h.get<Long>(KEY_DUE_KM) ?: 0L
        set(v) = h.set(KEY_DUE_KM, v)

    var reminderMode: String
        get() = h.get<String>(KEY_MODE) ?: "NONE"
        set(v) = h.set(KEY_MODE, v)

    var selectedFaults: List<String>
        get() = h.get<ArrayList<String>>(KEY_FAULTS) ?: arrayListOf()
        set(v) = h.set(KEY_FAULTS, ArrayList(v))

    /**
     * Stored as an ArrayList; the set built from it keeps the list's order.
     */
    var selectedServiceIds: Set<String>
        get() = (h.get<ArrayList<String>>(KEY_SVCS) ?: arrayListOf()).toSet()
        set(v) = h.set(KEY_SVCS, ArrayList(v))

    private var finishFlag: Boolean
        get() = h.get<Boolean>(KEY_FINISH) ?: false
        set(v) = h.set(KEY_FINISH, v)

    /** True while a save coroutine started by [persist] is running. */
    @Volatile
    var persisting: Boolean = false
        private set

    // Per-service reminder specs being edited; null when none were set.
    var perServiceSpecs: List<ReminderSpecs.Spec>? = null

    /** Tracks the outcome of the save; restored from the saved finish flag. */
    val gate = SaveGate().also { it.restore(finishFlag) }

    /** Becomes true once a save has completed. */
    val finishLive: LiveData<Boolean> = h.getLiveData(KEY_FINISH, false)

    /** Marks the pending save as failed, unless a save is currently running. */
    fun abandonPendingSave() {
        // A running save will settle the gate itself, so it is not overridden here.
        if (!persisting) gate.fail()
    }

    /**
     * Inserts or updates [record], rewrites its reminders and service items, and links a new
     * record to its intake.
     *
     * @param perExtras reminder specs stored for the record when its reminders are rewritten.
     *
     * [gate] is marked succeeded or failed here; observers read [finishLive].
     */
    fun persist(
        record: ServiceRecord,
        recordId: Long,
        linkedIntakeId: Long,
        hasPeriodicService: Boolean,
        perExtras: List<ReminderSpecs.Spec>,
        nowMillis: Long,
        currentVehicleMileage: Long
    ) {
        // Set before the coroutine starts, so an abandonPendingSave call that arrives before the
        // save runs cannot mark it failed.
        persisting = true
        // Takes the selections now, so edits made while the save runs do not change what gets
        // stored.
        val faults = selectedFaults
        val ids = selectedServiceIds
        // Reminders are rewritten only when per-service specs were edited or there is no periodic
        // service; otherwise the record's existing reminders are left untouched.
        val rewriteExtras = perServiceSpecs != null || !hasPeriodicService
        viewModelScope.launch {
            try {
                val db = AppDatabase.getInstance(getApplication())
                val isEdit = recordId != 0L
                val finalId = if (isEdit) {
                    db.serviceRecordDao().update(record)
                    recordId
                } else db.serviceRecordDao().insert(record)

                if (rewriteExtras) {
                    val dao = db.serviceReminderDao()
                    // Keeps the sent state of reminders that match an existing one exactly,
                    // so a re-save doesn't reset them and send them again.
                    val old = dao.getForRecord(finalId)
                    // The old rows are read before this delete so their sent state can be carried
                    // over below.
                    dao.deleteForRecord(finalId)
                    if (perExtras.isNotEmpty()) {
                        dao.insertAll(perExtras.map { spec ->
                            val prev = old.firstOrNull {
                                // All four fields must match; if several specs match the same old
                                // reminder, each copies its sent state.
                                it.serviceName == spec.serviceName &&
                                    it.reminderMode == spec.mode &&
                                    it.dueDate == spec.dueDate &&
                                    it.dueMileageKm == spec.dueMileageKm
                            }
                            ServiceReminder.from(
                                finalId, spec,
                                ReminderSpecs.isPending(spec, nowMillis, currentVehicleMileage)
                            ).copy(
                                reminderSent = prev?.reminderSent ?: false,
                                reminderSentAt = prev?.reminderSentAt ?: 0L
                            )
                        })
                    }
                }

                // The record's service items are always replaced in full, so a re-save never
                // leaves duplicates.
                db.serviceCatalogDao().deleteItemsForRecord(finalId)
                // Catalog rows are put back in the order the services were selected, since the
                // query may return them in any order.
                val selected = if (ids.isNotEmpty()) {
                    db.serviceCatalogDao().getByIds(ids.toList())
                        .sortedBy { ids.toList().indexOf(it.id) }
                } else {
                    // With no service ids selected, items are looked up by the selected fault
                    // names instead.
                    db.serviceCatalogDao().getByNames(faults)
                }
                val catsById = db.serviceCatalogDao().getAllCategories().associateBy { it.id }
                val linkItems = selected.map {
                    ServiceRecordItem(
                        serviceRecordId = finalId,
                        serviceId = it.id,
                        serviceNameSnapshot = it.name,
                        categoryIdSnapshot = it.categoryId,
                        categoryNameSnapshot = catsById[it.categoryId]?.name ?: ""
                    )
                }
                if (linkItems.isNotEmpty()) {
                    db.serviceCatalogDao().insertServiceRecordItems(linkItems)
                }

                // Only a newly inserted record is linked to an intake; an intake already past
                // RECEIVED keeps its status.
                if (!isEdit && linkedIntakeId != 0L) {
                    val dao = db.intakeDao()
                    dao.getById(linkedIntakeId)?.let {
                        dao.update(
                            it.copy(
                                convertedServiceRecordId = finalId,
                                status = if (it.status == "RECEIVED") "IN_PROGRESS" else it.status
                            )
                        )
                    }
                }

                gate.succeed()
                // This writes KEY_FINISH, which makes finishLive emit true and is restored into
                // the gate after recreation.
                finishFlag = true
            } catch (_: Exception) {
                // Report the failure so the user can try again.
                gate.fail()
                Toast.makeText(getApplication(), "ذخیره ممکن نشد؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show()
            } finally {
                // Cleared on both success and failure, so abandonPendingSave can act again.
                persisting = false
            }
        }
    }
}

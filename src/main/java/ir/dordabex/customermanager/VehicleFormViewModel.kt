/*
 * Saves a vehicle from the add/edit form, and for a new vehicle it can also create its new
 * customer in the same transaction. All form and result state lives in SavedStateHandle keys, and
 * the screen observes them through LiveData. save runs in order: a plate duplicate check, then an
 * update for an existing vehicle, or a phone duplicate check followed by a transactional insert.
 * Each outcome is reported through the gate and through the ve_created, ve_updated or ve_clash
 * keys.
 */
package ir.dordabex.customermanager

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/** Add/edit vehicle flow: plate uniqueness + phone check for a new customer.
 *  Form state is kept in SavedStateHandle. */
class VehicleFormViewModel(app: Application, private val stateHandle: SavedStateHandle) :
    AndroidViewModel(app) {

    /**
     * Uses the same key as createdVehicleId, so the private setter emits here. A value of 0 means
     * nothing has been created yet.
     */
    val createdLive: LiveData<Long> = stateHandle.getLiveData("ve_created", 0L)
    val updatedLive: LiveData<Boolean> = stateHandle.getLiveData("ve_updated", false)
    val clashLive: LiveData<String> = stateHandle.getLiveData("ve_clash", "")
    /**
     * After process recreation, the gate is restored as finished if a vehicle was already created
     * or updated.
     */
    val gate = SaveGate().also { it.restore(createdVehicleId > 0L || updatedLive.value == true) }

    var selectedModel: String
        get() = stateHandle["ve_model"] ?: ""
        set(v) { stateHandle["ve_model"] = v }

    var createdVehicleId: Long
        get() = stateHandle["ve_created"] ?: 0L
        private set(v) { stateHandle["ve_created"] = v }

    var createdCustomerId: Long
        get() = stateHandle["ve_created_cust"] ?: 0L
        private set(v) { stateHandle["ve_created_cust"] = v }

    var nextStepOpen: Boolean
        get() = stateHandle["ve_next"] ?: false
        set(v) { stateHandle["ve_next"] = v }

    /**
     * Only a PLATE clash writes the vehicle id. A PHONE clash writes just the customer id and the
     * text.
     */
    val clashVehicleId: Long get() = stateHandle["ve_clash_vehicle"] ?: 0L
    val clashCustomerId: Long get() = stateHandle["ve_clash_cust"] ?: 0L
    val clashText: String get() = stateHandle["ve_clash_text"] ?: ""

    /**
     * Resets only the clash kind. The stored clash details stay as they are.
     */
    fun clearClash() { stateHandle["ve_clash"] = "" }

    /** Set while a save is running. */
    @Volatile private var persisting = false
    /** Releases the gate unless a save is in flight. */
    fun abandonPendingSave() { if (!persisting) gate.fail() }

    /** Live duplicate-plate hint — same matcher the save-time check uses. */
    suspend fun plateClash(plate: String, excludeVehicleId: Long): Pair<DuplicateRules.PlateOwner, String>? =
        withContext(Dispatchers.IO) {
            val db = AppDatabase.getInstance(getApplication())
            // Returns null when the plate gives no SQL hints or no candidate matches.
            val clash = findPlateClash(db, plate, excludeVehicleId) ?: return@withContext null
            // If the owning customer row is missing, the owner name is an empty string.
            val owner = db.customerDao().getById(clash.customerId)?.name ?: ""
            clash to owner
        }

    /** Duplicate scan restricted to the rows matching the plate's prefix/suffix SQL hints;
        [DuplicateRules.findPlateMatch] makes the decision. */
    private suspend fun findPlateClash(db: AppDatabase, plate: String, excludeVehicleId: Long): DuplicateRules.PlateOwner? {
        val hints = DuplicateRules.plateSqlHints(plate)
        // An empty hint list skips the duplicate check entirely. Otherwise, the first two hints
        // narrow the rows that the DAO query returns.
        if (hints.isEmpty()) return null
        // Passing excludeVehicleId keeps an edited vehicle from clashing with its own row.
        return DuplicateRules.findPlateMatch(plate, db.vehicleDao().plateCandidates(hints[0], hints[1]), excludeVehicleId)
    }

    /** Pipeline: plate check → phone check (unless accepted) → persist. */
    fun save(vehicle: Vehicle, draft: Customer?) {
        // This is set before the coroutine starts, so an abandonPendingSave call that arrives
        // before the coroutine runs still sees a save in flight.
        persisting = true
        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                try {
                    val db = AppDatabase.getInstance(app)
                    // Plate check on IO
                    val clash = withContext(Dispatchers.IO) {
                        findPlateClash(db, vehicle.plateNumber, vehicle.id)
                    }
                    // The clash details are written before the ve_clash key, so clashLive
                    // observers can already read them when it changes.
                    if (clash != null) {
                        val ownerName = withContext(Dispatchers.IO) {
                            db.customerDao().getById(clash.customerId)?.name ?: ""
                        }
                        gate.fail()
                        stateHandle["ve_clash_vehicle"] = clash.vehicleId
                        stateHandle["ve_clash_cust"] = clash.customerId
                        stateHandle["ve_clash_text"] =
                            listOf(clash.model, ownerName).filter { it.isNotBlank() }.joinToString(" — ")
                        stateHandle["ve_clash"] = "PLATE"
                        return@launch
                    }
                    // A nonzero id means an edit. The phone check and customer creation are
                    // skipped, and the vehicle's customer is kept.
                    if (vehicle.id != 0L) {
                        withContext(Dispatchers.IO) { db.vehicleDao().update(vehicle) }
                        gate.succeed()
                        stateHandle["ve_updated"] = true
                        return@launch
                    }
                    // Phone duplicate check — only when a new customer is going to be created
                    if (draft != null) {
                        val owners = withContext(Dispatchers.IO) { db.customerDao().phoneOwners() }
                        // The primary phone is checked first. The secondary phone is checked only
                        // if the primary has no match.
                        val dup = DuplicateRules.findPhoneMatch(draft.phone, owners)
                            ?: DuplicateRules.findPhoneMatch(draft.secondaryPhone, owners)
                        // This flag is set by acceptSharedPhone. Nothing here clears it, so it
                        // stays set for every later save.
                        val ok = stateHandle.get<Boolean>("ve_phone_ok") ?: false
                        if (dup != null && !ok) {
                            gate.fail()
                            stateHandle["ve_clash_cust"] = dup.customerId
                            stateHandle["ve_clash_text"] = dup.name
                            stateHandle["ve_clash"] = "PHONE"
                            return@launch
                        }
                    }
                    val ids = withContext(Dispatchers.IO) {
                        db.withTransaction {
                            // With no draft, the vehicle is attached to its existing customerId.
                            val custId = if (draft != null) db.customerDao().insert(draft) else vehicle.customerId
                            val vIdNew = db.vehicleDao().insert(vehicle.copy(customerId = custId))
                            // Vehicle code derived from the new row id
                            val code = "ASA-%06d".format(Locale.US, vIdNew)
                            db.vehicleDao().setVehicleUid(vIdNew, code, code)
                            custId to vIdNew
                        }
                    }
                    gate.succeed()
                    createdCustomerId = ids.first
                    nextStepOpen = true
                    // This is written last because it emits createdLive, so the customer id and
                    // nextStepOpen are already set when observers react.
                    createdVehicleId = ids.second
                } catch (_: Exception) {
                    // Save failed: release the gate so the user can retry
                    gate.fail()
                    Toast.makeText(app, "ذخیره ممکن نشد؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs on every exit path, including the early returns and exceptions.
                persisting = false
            }
        }
    }

    /**
     * Lets the next save go ahead despite a phone matching an existing customer.
     */
    fun acceptSharedPhone() { stateHandle["ve_phone_ok"] = true }
}

/*
 * A view model that builds one repository over the app database's DAOs, re-exposes its LiveData
 * streams and turns each write into a coroutine on viewModelScope. The customer list is assembled
 * by a MediatorLiveData that caches the latest value from four sources and rebuilds the whole
 * sorted list whenever any one of them emits. Writes return their Job, and inserts can report the
 * new row id through an optional callback once the repository call has finished. Inserting a
 * vehicle takes two repository calls: the row is inserted first, then a uid derived from its id is
 * written.
 */
package ir.dordabex.customermanager

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

class CustomerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Assigned in init before any other stream, because every LiveData field below reads from it.
     */
    private val repository: CustomerRepository

    // Flat lists
    val allCustomers: LiveData<List<Customer>>
    val allUsedCities: LiveData<List<String>>
    val customerCount: LiveData<Int>
    val vehicleCount: LiveData<Int>
    val allVehicles: LiveData<List<Vehicle>>

    val serviceCount: LiveData<Int>
    val totalRevenue: LiveData<Long>
    val allServiceRecords: LiveData<List<ServiceRecord>>

    val activeIntakeCount: LiveData<Int>
    val allActiveIntakes: LiveData<List<Intake>>
    val readyIntakeCount: LiveData<Int>

    val mostVisitedVehicle: LiveData<MostVisitedVehicleInfo?>

    /**
     * Initialized at declaration, so it exists before init calls addSource on it; its sources are
     * only observed while it has an active observer.
     */
    val customerListItems = MediatorLiveData<List<CustomerListItem>>()

    val allUsedVehicleModels: LiveData<List<String>>

    // Cached sources feeding the derived list so we can re-merge when any side changes.
    private var lastCustomers: List<Customer> = emptyList()
    /**
     * These caches are declared before the init block, so their empty defaults are set before any
     * source callback can write to them. Until a source has emitted, its map stays empty and the
     * matching item fields are null.
     */
    private var lastServiceInfoMap: Map<Long, LatestServiceInfo> = emptyMap()
    private var lastIntakeInfoMap: Map<Long, LatestIntakeInfo> = emptyMap()
    private var lastAppointmentMap: Map<Long, Appointment> = emptyMap()

    init {
        val db = AppDatabase.getInstance(application)
        repository = CustomerRepository(
            db.customerDao(),
            db.vehicleDao(),
            db.serviceRecordDao(),
            db.servicePhotoDao(),
            db.appointmentDao(),
            db.intakeDao()
        )

        allCustomers      = repository.allCustomers
        allUsedCities     = repository.allUsedCities
        customerCount     = repository.customerCount
        vehicleCount      = repository.vehicleCount
        allVehicles       = repository.allVehicles
        serviceCount      = repository.serviceCount
        totalRevenue      = repository.totalRevenue
        allServiceRecords = repository.allServiceRecords
        activeIntakeCount = repository.activeIntakeCount
        allActiveIntakes  = repository.allActiveIntakes
        readyIntakeCount  = repository.readyIntakeCount
        mostVisitedVehicle = repository.mostVisitedVehicle

        // Merge customer list with latest service, latest intake and active appointment
        customerListItems.addSource(allCustomers) { list ->
            lastCustomers = list
            // Every emission from any source rebuilds the full list from the four cached values
            // rather than patching it.
            recomputeListItems()
        }
        customerListItems.addSource(repository.getLatestServicePerCustomer()) { serviceList ->
            lastServiceInfoMap = serviceList.associateBy { it.customerId }
            recomputeListItems()
        }
        customerListItems.addSource(repository.getLatestIntakePerCustomer()) { intakeList ->
            lastIntakeInfoMap = intakeList.associateBy { it.customerId }
            recomputeListItems()
        }
        customerListItems.addSource(repository.getLatestActiveAppointmentPerCustomer()) { apptList ->
            lastAppointmentMap = apptList.associateBy { it.customerId }
            recomputeListItems()
        }

        // Assigned after the mediator wiring; it is a plain pass-through and does not depend on
        // that order.
        allUsedVehicleModels = repository.allUsedVehicleModels
    }

    /** List sort: latest visit first, newer creation date as tiebreaker, name last. */
    private fun recomputeListItems() {
        // Setting value must happen on the main thread, which holds here because addSource
        // callbacks run there. Sorting example: items with lastVisitDate 500 and 300 come out in
        // that order; if both were 300, the one with createdAt 20 precedes createdAt 10; if those
        // also match, names sort ascending. Descending order puts any null lastVisitDate after
        // every dated item.
        customerListItems.value = lastCustomers.map { customer ->
            CustomerListItem(
                customer           = customer,
                latestService      = lastServiceInfoMap[customer.id],
                latestIntake       = lastIntakeInfoMap[customer.id],
                nextAppointment    = lastAppointmentMap[customer.id]
            )
        }.sortedWith(compareByDescending<CustomerListItem> { it.lastVisitDate }
            .thenByDescending { it.customer.createdAt }
            .thenBy { it.customer.name })
    }

    // ── Customers ──────────────────────────────────────────────
    fun getByCity(city: String)            = repository.getByCity(city)
    /**
     * These count and range queries are suspend pass-throughs, so callers must run them inside a
     * coroutine.
     */
    suspend fun countCustomersCreatedBetween(start: Long, end: Long) = repository.countCustomersCreatedBetween(start, end)
    suspend fun countAppointmentsActiveBetween(start: Long, end: Long) = repository.countAppointmentsActiveBetween(start, end)
    suspend fun countIntakesCreatedBetween(start: Long, end: Long) = repository.countIntakesCreatedBetween(start, end)
    suspend fun countServiceDueBetween(start: Long, end: Long) = repository.countServiceDueBetween(start, end)
    suspend fun getIntakesDeliveredBetween(start: Long, end: Long) = repository.getIntakesDeliveredBetween(start, end)
    fun getByVehicleModel(model: String)   = repository.getByVehicleModel(model)
    fun search(query: String)              = repository.search(query)
    fun getByIdLive(id: Long)             = repository.getByIdLive(id)
    /**
     * The callback runs inside the launched coroutine after the insert returns; if the scope is
     * cancelled first, it is never called.
     */
    fun insert(customer: Customer, onInserted: ((Long) -> Unit)? = null): Job = viewModelScope.launch {
        val id = repository.insertCustomer(customer)
        onInserted?.invoke(id)
    }
    fun update(c: Customer): Job          = viewModelScope.launch { repository.updateCustomer(c) }
    fun delete(c: Customer): Job          = viewModelScope.launch { repository.deleteCustomer(c) }

    // ── Vehicles ───────────────────────────────────────────────
    fun getVehiclesForCustomer(customerId: Long) = repository.getVehiclesForCustomer(customerId)

    fun insertVehicle(vehicle: Vehicle, onInserted: ((Long) -> Unit)? = null): Job = viewModelScope.launch {
        val newId = repository.insertVehicle(vehicle)
        // Locale.US keeps the digits ASCII on any device locale. For example, id 42 becomes
        // "ASA-000042"; ids beyond six digits are not truncated, so 1234567 becomes "ASA-1234567".
        val uid = "ASA-${String.format(Locale.US, "%06d", newId)}"
        // This runs only after the insert has returned its id, and the callback below waits until
        // the uid has been written.
        repository.setVehicleUid(newId, uid, uid)
        onInserted?.invoke(newId)
    }

    /**
     * Like every write here, this returns the launched Job, so a caller can join or cancel it.
     */
    fun updateVehicle(v: Vehicle): Job    = viewModelScope.launch { repository.updateVehicle(v) }
    fun deleteVehicle(v: Vehicle): Job    = viewModelScope.launch { repository.deleteVehicle(v) }

    // ── Service History ────────────────────────────────────────
    fun getHistoryForCustomer(customerId: Long) = repository.getHistoryForCustomer(customerId)
    fun getHistoryForVehicle(vehicleId: Long)   = repository.getHistoryForVehicle(vehicleId)
    /**
     * These due-date queries take caller-supplied time bounds; this class does not compute day or
     * week boundaries itself.
     */
    fun getDueToday(startOfDay: Long, endOfDay: Long) = repository.getDueToday(startOfDay, endOfDay)
    fun getDueThisWeek(endOfDay: Long, endOfWeek: Long) = repository.getDueThisWeek(endOfDay, endOfWeek)
    fun getOverdue(startOfDay: Long) = repository.getOverdue(startOfDay)
    fun getRevenueBetween(start: Long, end: Long) = repository.getRevenueBetween(start, end)
    /**
     * Follows the same insert-then-callback order as customer inserts, with no extra step after
     * the insert.
     */
    fun insertServiceRecord(record: ServiceRecord, onInserted: ((Long) -> Unit)? = null): Job = viewModelScope.launch {
        val id = repository.insertServiceRecord(record)
        onInserted?.invoke(id)
    }
    fun updateServiceRecord(record: ServiceRecord): Job = viewModelScope.launch { repository.updateServiceRecord(record) }
    fun deleteServiceRecord(record: ServiceRecord): Job = viewModelScope.launch { repository.deleteServiceRecord(record) }
    /**
     * Only the record id is passed, so the caller needs no loaded ServiceRecord object.
     */
    fun markReminderSent(recordId: Long): Job = viewModelScope.launch { repository.markReminderSent(recordId) }

    // ── Appointments ───────────────────────────────────────────
    fun insertAppointment(a: Appointment, onInserted: ((Long) -> Unit)? = null): Job = viewModelScope.launch {
        // The new appointment id goes to the optional callback after the insert returns.
        val id = repository.insertAppointment(a)
        onInserted?.invoke(id)
    }
    fun updateAppointment(a: Appointment): Job = viewModelScope.launch { repository.updateAppointment(a) }
    fun deleteAppointment(a: Appointment): Job = viewModelScope.launch { repository.deleteAppointment(a) }
    fun getAppointmentsForDay(start: Long, end: Long) = repository.getAppointmentsForDay(start, end)
    fun getActiveAppointmentsForDay(start: Long, end: Long) = repository.getActiveAppointmentsForDay(start, end)
    fun getAppointmentsForCustomer(customerId: Long) = repository.getAppointmentsForCustomer(customerId)
    fun getUpcomingAppointments(afterEnd: Long) = repository.getUpcomingAppointments(afterEnd)
    fun getPastAppointments(beforeStart: Long) = repository.getPastAppointments(beforeStart)

    // ── Intakes (پذیرش خودرو) ────────────────────────────────────
    fun insertIntake(intake: Intake, onInserted: ((Long) -> Unit)? = null): Job = viewModelScope.launch {
        // No uid step follows, unlike vehicle inserts; the callback receives the id exactly as the
        // repository returned it.
        val newId = repository.insertIntake(intake)
        onInserted?.invoke(newId)
    }
    fun updateIntake(intake: Intake): Job = viewModelScope.launch { repository.updateIntake(intake) }
    fun deleteIntake(intake: Intake): Job = viewModelScope.launch { repository.deleteIntake(intake) }
    fun getIntakesForCustomer(customerId: Long) = repository.getIntakesForCustomer(customerId)
    /**
     * The cutoff is passed through unchanged to the repository query.
     */
    fun getDashboardIntakes(deliveredCutoff: Long) = repository.getDashboardIntakes(deliveredCutoff)
    fun getRecentIntakes(limit: Int) = repository.getRecentIntakes(limit)
}

package ir.dordabex.customermanager

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ServiceReminderDao {
    /**
     * Any row whose id or syncId already exists fails the insert under the unique index, and
     * nothing from the list is written.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAll(list: List<ServiceReminder>)

    /**
     * A row with an existing id or syncId replaces the stored one, so a re-imported reminder keeps
     * a single row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllReplace(list: List<ServiceReminder>)

    @Query("DELETE FROM service_reminders WHERE serviceRecordId = :recordId")
    suspend fun deleteForRecord(recordId: Long)

    @Query("DELETE FROM service_reminders")
    suspend fun deleteAll()

    @Query("SELECT * FROM service_reminders WHERE serviceRecordId = :recordId ORDER BY id")
    suspend fun getForRecord(recordId: Long): List<ServiceReminder>

    /** Time-not-yet-elapsed reminders still eligible for a background reminder. */
    @Query(
        "SELECT * FROM service_reminders WHERE reminderSent = 0 AND notifyEnabled = 1 " +
            "AND reminderMode IN ('DATE','BOTH') AND reminderMonths > 0 AND dueDate > :now"
    )
    /**
     * Only reminders whose dueDate is strictly after now. A reminder with months set to 0 is never
     * returned here.
     */
    suspend fun getDueForAutoReminder(now: Long): List<ServiceReminder>

    // Mileage-only reminders not yet sent; whether they are due depends on the
    // vehicle's current mileage, which the caller checks.
    @Query(
        "SELECT * FROM service_reminders WHERE reminderSent = 0 AND notifyEnabled = 1 " +
            "AND reminderMode IN ('MILEAGE','BOTH') AND reminderMonths = 0 AND dueMileageKm > 0"
    )
    /**
     * reminderMonths = 0 excludes BOTH-mode rows with a month interval. Those rows are only picked
     * up by the date query.
     */
    suspend fun getPendingMileage(): List<ServiceReminder>

    @Query(
        "UPDATE service_reminders SET reminderSent = 1, reminderSentAt = :sentAt WHERE id = :id"
    )
    /**
     * sentAt defaults to the current time in epoch milliseconds. An unknown id updates no row.
     */
    suspend fun markSent(id: Long, sentAt: Long = System.currentTimeMillis())

    /** Snapshot of every reminder. */
    @Query("SELECT * FROM service_reminders ORDER BY id")
    suspend fun getAllSync(): List<ServiceReminder>

    @Query(
        """
        SELECT r.*, sr.vehicleId, sr.serviceDate, c.id AS customerId, c.name AS customerName,
               v.currentMileageKm AS vehCurrentMileage, v.plateNumber AS vehPlate,
               sr.mileageAtService
        FROM service_reminders r
        INNER JOIN service_records sr ON sr.id = r.serviceRecordId
        INNER JOIN vehicles v ON v.id = sr.vehicleId
        INNER JOIN customers c ON c.id = sr.customerId
        WHERE r.reminderSent = 0 AND r.notifyEnabled = 1
          AND r.reminderMode IN ('MILEAGE','BOTH') AND r.reminderMonths = 0
          AND r.dueMileageKm > 0 AND sr.vehicleId IN (:vehicleIds)
        ORDER BY v.id, r.dueMileageKm
        """
    )
    /**
     * Inner joins drop reminders whose service record, vehicle or customer row is missing. Rows
     * come grouped by vehicle, with the lowest due mileage first.
     */
    suspend fun getPendingMileageFor(vehicleIds: List<Long>): List<PendingMileageRow>

    // ---------------------------------------------------------------
    // Live queries for the due-today / overdue / due-this-week cards.
    // Already-sent reminders are excluded.
    // ---------------------------------------------------------------

    @Query("SELECT * FROM service_reminders WHERE dueDate BETWEEN :startOfDay AND :endOfDay AND reminderSent = 0 AND notifyEnabled = 1 ORDER BY dueDate")
    fun getDueToday(startOfDay: Long, endOfDay: Long): LiveData<List<ServiceReminder>>

    /**
     * dueDate > 0 keeps reminders that have no due date out of the overdue list.
     */
    @Query("SELECT * FROM service_reminders WHERE dueDate < :startOfDay AND dueDate > 0 AND reminderSent = 0 AND notifyEnabled = 1 ORDER BY dueDate")
    fun getOverdue(startOfDay: Long): LiveData<List<ServiceReminder>>

    /**
     * BETWEEN is inclusive at both ends, so a reminder due exactly at endOfDay shows in both the
     * today and the week lists.
     */
    @Query("SELECT * FROM service_reminders WHERE dueDate BETWEEN :endOfDay AND :endOfWeek AND reminderSent = 0 AND notifyEnabled = 1 ORDER BY dueDate")
    fun getDueThisWeek(endOfDay: Long, endOfWeek: Long): LiveData<List<ServiceReminder>>
}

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

    /**
     * Reminders due for an automatic notification at [now]: unsent, notifyEnabled, and either a
     * date mode with dueDate in (0, now] or a mileage mode whose vehicle's currentMileage has
     * reached dueMileageKm. DATE_AND_MILEAGE qualifies on whichever comes first.
     */
    @Query(
        """
        SELECT s.* FROM service_reminders s
        INNER JOIN service_records r ON s.serviceRecordId = r.id
        INNER JOIN vehicles v ON r.vehicleId = v.id
        WHERE s.reminderSent = 0 AND s.notifyEnabled = 1 AND (
            (s.reminderMode IN ('DATE','DATE_AND_MILEAGE') AND s.dueDate > 0 AND s.dueDate <= :now)
            OR
            (s.reminderMode IN ('MILEAGE','DATE_AND_MILEAGE') AND s.dueMileageKm > 0 AND v.currentMileage >= s.dueMileageKm)
        )
    """
    )
    suspend fun getDueForAutoReminder(now: Long): List<ServiceReminder>

    // Mileage reminders not yet sent; whether they are due depends on the
    // vehicle's current mileage, which the caller checks.
    @Query(
        """
        SELECT * FROM service_reminders
        WHERE reminderSent = 0 AND dueMileageKm > 0 AND reminderMode IN ('MILEAGE', 'DATE_AND_MILEAGE')
    """
    )
    /**
     * notifyEnabled is not checked here, so reminders with notifications off are included.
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
    @Query("SELECT * FROM service_reminders")
    suspend fun getAllSync(): List<ServiceReminder>

    @Query(
        """
        SELECT r.vehicleId AS vehicleId, s.serviceName AS serviceName, s.dueMileageKm AS dueMileageKm
        FROM service_reminders s
        INNER JOIN service_records r ON s.serviceRecordId = r.id
        WHERE s.reminderSent = 0 AND s.dueMileageKm > 0
          AND s.reminderMode IN ('MILEAGE', 'DATE_AND_MILEAGE')
          AND r.vehicleId IN (:vehicleIds)
    """
    )
    /**
     * The inner join drops reminders whose service record is missing. The filters match
     * getPendingMileage, plus the vehicle restriction through the service record.
     */
    suspend fun getPendingMileageFor(vehicleIds: List<Long>): List<PendingMileageRow>

    // ---------------------------------------------------------------
    // Live queries for the due-today / overdue / due-this-week cards.
    // Already-sent reminders are excluded.
    // ---------------------------------------------------------------

    @Query("SELECT * FROM service_reminders WHERE dueDate >= :startOfDay AND dueDate < :endOfDay AND reminderSent = 0 ORDER BY dueDate ASC")
    fun getDueToday(startOfDay: Long, endOfDay: Long): LiveData<List<ServiceReminder>>

    /**
     * Past due: dueDate > 0 and before startOfDay, or the vehicle's currentMileage has reached a
     * positive dueMileageKm. Rows without a date come first, then the dated ones newest first.
     */
    @Query(
        """
        SELECT s.* FROM service_reminders s
        INNER JOIN service_records r ON s.serviceRecordId = r.id
        INNER JOIN vehicles v ON r.vehicleId = v.id
        WHERE s.reminderSent = 0 AND (
            (s.dueDate > 0 AND s.dueDate < :startOfDay)
            OR
            (s.dueMileageKm > 0 AND v.currentMileage >= s.dueMileageKm)
        )
        ORDER BY CASE WHEN s.dueDate > 0 THEN s.dueDate ELSE 9223372036854775807 END DESC
    """
    )
    fun getOverdue(startOfDay: Long): LiveData<List<ServiceReminder>>

    /**
     * The range is half-open, [endOfDay, endOfWeek), so a reminder due exactly at endOfDay shows
     * in the week list only.
     */
    @Query("SELECT * FROM service_reminders WHERE dueDate >= :endOfDay AND dueDate < :endOfWeek AND reminderSent = 0 ORDER BY dueDate ASC")
    fun getDueThisWeek(endOfDay: Long, endOfWeek: Long): LiveData<List<ServiceReminder>>
}

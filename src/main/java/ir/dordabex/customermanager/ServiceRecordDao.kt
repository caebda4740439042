/*
 * Room DAO over service_records that covers writes, per-vehicle and per-customer history,
 * dashboard totals, and reminder selection. Queries returning LiveData emit again whenever the
 * tables they read change, while suspend queries run once per call. Reminder flow:
 * getDueForAutoReminder and getPendingMileageReminders select unsent rows, and markReminderSent
 * sets the flag and timestamp so those rows drop out of both queries. getSentReminders then lists
 * them.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert

@Dao
interface ServiceRecordDao {
    /**
     * Updates any row with the same id in place, else inserts the new one. An id of 0 gets a freshly
     * generated key, which is returned.
     */
    @Upsert
    suspend fun insert(record: ServiceRecord): Long

    /**
     * Each row is upserted by primary key. Rows with id 0 get new keys, but those keys are not
     * returned.
     */
    @Upsert
    suspend fun insertAll(records: List<ServiceRecord>)

    /**
     * The row is matched by primary key, so if no row has that id, nothing changes.
     */
    @Update
    suspend fun update(record: ServiceRecord)

    /**
     * Deleting a record also deletes its service_record_items rows through their cascading foreign
     * key.
     */
    @Delete
    suspend fun delete(record: ServiceRecord)

    @Query("SELECT * FROM service_records WHERE id = :id")
    suspend fun getById(id: Long): ServiceRecord?

    @Query("SELECT * FROM service_records ORDER BY serviceDate DESC")
    fun getAll(): LiveData<List<ServiceRecord>>

    /**
     * Unlike getAll, this query returns rows in no particular order.
     */
    @Query("SELECT * FROM service_records")
    suspend fun getAllSync(): List<ServiceRecord>

    /**
     * BETWEEN includes both ends, so a record dated exactly at start or end is returned.
     */
    @Query("SELECT * FROM service_records WHERE serviceDate BETWEEN :start AND :end ORDER BY serviceDate DESC")
    suspend fun getManualBetween(start: Long, end: Long): List<ServiceRecord>

    @Query("""
        SELECT sr.id AS id, sr.vehicleId AS vehicleId, v.model AS model, v.plateNumber AS plateNumber,
               sr.serviceType AS serviceType, sr.serviceDate AS serviceDate,
               sr.serviceOdometerKm AS odometerKm, sr.amountPaid AS amountPaid,
               sr.snapshotJson AS snapshotJson
        FROM service_records sr
        INNER JOIN vehicles  v ON v.id        = sr.vehicleId
        WHERE sr.snapshotJson != ''
          AND NOT EXISTS (SELECT 1 FROM intakes i WHERE i.convertedServiceRecordId = sr.id)
        ORDER BY sr.serviceDate DESC
    """)
    /**
     * Records made from an intake (they carry its snapshot) that no intake points at any more.
     * The inner join drops records whose vehicle is missing.
     */
    suspend fun getOrphanRecords(): List<OrphanRecordRow>

    /**
     * Unlike getDueForAutoReminder, this query does not check notifyEnabled or reminderMonths.
     */
    @Query("SELECT * FROM service_records WHERE reminderMode = 'MILEAGE' AND reminderSent = 0 AND dueMileageKm > 0")
    suspend fun getPendingMileageReminders(): List<ServiceRecord>

    /**
     * Both bounds are inclusive. Rows with dueDate 0 (no due date) fall outside any range that
     * starts after 0.
     */
    @Query("SELECT * FROM service_records WHERE dueDate BETWEEN :startOfDay AND :endOfDay")
    fun getDueToday(startOfDay: Long, endOfDay: Long): LiveData<List<ServiceRecord>>

    @Query("SELECT * FROM service_records WHERE vehicleId = :vehicleId ORDER BY serviceDate DESC")
    fun getHistoryForVehicle(vehicleId: Long): LiveData<List<ServiceRecord>>

    /**
     * dueDate > 0 skips records with no due date. Rows already reminded are still included.
     */
    @Query("SELECT * FROM service_records WHERE dueDate > 0 AND dueDate < :startOfDay ORDER BY dueDate DESC")
    fun getOverdue(startOfDay: Long): LiveData<List<ServiceRecord>>

    @Query("SELECT * FROM service_records WHERE reminderSent = 1 ORDER BY reminderSentAt DESC")
    suspend fun getSentReminders(): List<ServiceRecord>

    @Query("""
        SELECT sr.id AS id, sr.vehicleId AS vehicleId, v.customerId AS customerId,
               sr.serviceType AS serviceType, sr.serviceDate AS serviceDate,
               sr.dueDate AS dueDate, sr.reminderSent AS reminderSent,
               v.plateNumber AS plateNumber, v.model AS model
        FROM service_records sr
        INNER JOIN vehicles v ON sr.vehicleId = v.id
        INNER JOIN (
            SELECT v2.customerId AS custId, MAX(sr2.serviceDate) AS maxDate, sr2.id AS recId
            FROM service_records sr2
            INNER JOIN vehicles v2 ON sr2.vehicleId = v2.id
            GROUP BY v2.customerId
        ) latest ON sr.id = latest.recId
    """)
    /**
     * One row per customer: SQLite takes the bare sr2.id from the row holding MAX(serviceDate), so
     * the join keeps exactly the latest record of each customer's vehicles.
     */
    fun getLatestPerCustomer(): LiveData<List<LatestServiceInfo>>

    @Query("""
        SELECT sr.vehicleId AS vehicleId, v.model AS model, v.color AS color,
               v.plateNumber AS plateNumber, COUNT(sr.id) AS visits
        FROM service_records sr
        INNER JOIN vehicles  v ON v.id        = sr.vehicleId
        GROUP BY sr.vehicleId ORDER BY visits DESC LIMIT 1
    """)
    /**
     * visits counts the vehicle's service records. Ties are cut arbitrarily, and with no records
     * the result is null.
     */
    fun getMostVisitedVehicle(): LiveData<MostVisitedVehicleInfo?>

    /**
     * This is the same query as getHistoryForCustomerSync, but it is observed rather than read
     * once.
     */
    @Query("SELECT * FROM service_records WHERE vehicleId IN (SELECT id FROM vehicles WHERE customerId = :customerId) ORDER BY serviceDate DESC")
    fun getHistoryForCustomer(customerId: Long): LiveData<List<ServiceRecord>>

    @Query("SELECT * FROM service_records WHERE vehicleId IN (SELECT id FROM vehicles WHERE customerId = :customerId) ORDER BY serviceDate DESC")
    suspend fun getHistoryForCustomerSync(customerId: Long): List<ServiceRecord>

    /**
     * The range starts strictly after endOfDay, so rows already shown by getDueToday for that day
     * are not repeated. endOfWeek itself is included.
     */
    @Query("SELECT * FROM service_records WHERE dueDate > :endOfDay AND dueDate <= :endOfWeek ORDER BY dueDate ASC")
    fun getDueThisWeek(endOfDay: Long, endOfWeek: Long): LiveData<List<ServiceRecord>>

    /**
     * COALESCE turns the NULL that SUM gives over zero rows into 0.
     */
    @Query("SELECT COALESCE(SUM(amountPaid), 0) FROM service_records WHERE serviceDate BETWEEN :startOfDay AND :endOfDay")
    fun getRevenueBetween(startOfDay: Long, endOfDay: Long): LiveData<Long>

    /**
     * Both bounds are inclusive, the same as in getDueToday.
     */
    @Query("SELECT COUNT(*) FROM service_records WHERE dueDate BETWEEN :start AND :end")
    suspend fun countDueBetween(start: Long, end: Long): Int

    @Query("SELECT COALESCE(SUM(amountPaid), 0) FROM service_records")
    fun getTotalRevenue(): LiveData<Long>

    // فقط رکوردهای با یادآور فعال (notifyEnabled = 1)
    @Query("""
        SELECT * FROM service_records
        WHERE reminderMonths > 0 AND reminderSent = 0 AND notifyEnabled = 1
          AND (dueDate <= :now OR (dueMileageKm > 0 AND serviceOdometerKm > 0))
        ORDER BY dueDate ASC
    """)
    /**
     * A row qualifies if its date is due, or if it has both a due mileage and an odometer reading,
     * whatever its date. For example, a row due next month with dueMileageKm 15000 and
     * serviceOdometerKm 10000 is still returned, so any mileage comparison happens outside this
     * query.
     */
    suspend fun getDueForAutoReminder(now: Long): List<ServiceRecord>

    /**
     * The default sentAt is read at call time. An id with no matching row updates nothing.
     */
    @Query("UPDATE service_records SET reminderSent = 1, reminderSentAt = :sentAt WHERE id = :id")
    suspend fun markReminderSent(id: Long, sentAt: Long = System.currentTimeMillis())

    @Query("SELECT COUNT(*) FROM service_records")
    fun getServiceCount(): LiveData<Int>

    /**
     * This empties the table, and the cascade also removes every service_record_items row.
     */
    @Query("DELETE FROM service_records")
    suspend fun deleteAll()
}

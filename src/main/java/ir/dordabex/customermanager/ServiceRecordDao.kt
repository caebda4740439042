package ir.dordabex.customermanager

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ServiceRecordDao {
    /**
     * REPLACE deletes any row with the same id and inserts the new one. An id of 0 gets a freshly
     * generated key, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: ServiceRecord): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(records: List<ServiceRecord>)

    @Update
    suspend fun update(record: ServiceRecord)

    @Delete
    suspend fun delete(record: ServiceRecord)

    @Query("SELECT * FROM service_records WHERE id = :id")
    suspend fun getById(id: Long): ServiceRecord?

    @Query("SELECT * FROM service_records ORDER BY serviceDate DESC")
    fun getAll(): LiveData<List<ServiceRecord>>

    @Query("SELECT * FROM service_records")
    suspend fun getAllSync(): List<ServiceRecord>

    @Query("SELECT * FROM service_records WHERE serviceDate BETWEEN :start AND :end ORDER BY serviceDate DESC")
    suspend fun getManualBetween(start: Long, end: Long): List<ServiceRecord>

    @Query("""
        SELECT sr.*, c.name AS customerName, c.phone AS customerPhone,
               v.plate AS plate, c.id AS customerId
        FROM service_records sr
        INNER JOIN vehicles  v ON v.id        = sr.vehicleId
        INNER JOIN customers c ON c.vehicleId = v.id
    """)
    /**
     * Inner joins drop records whose vehicle or customer is missing. A vehicle linked to several
     * customers yields one row per customer.
     */
    suspend fun getOrphanRecords(): List<OrphanRecordRow>

    @Query("SELECT * FROM service_records WHERE reminderMode = 'MILEAGE' AND reminderSent = 0 AND dueMileageKm > 0")
    suspend fun getPendingMileageReminders(): List<ServiceRecord>

    @Query("SELECT * FROM service_records WHERE dueDate BETWEEN :startOfDay AND :endOfDay")
    fun getDueToday(startOfDay: Long, endOfDay: Long): LiveData<List<ServiceRecord>>

    @Query("SELECT * FROM service_records WHERE vehicleId = :vehicleId ORDER BY serviceDate DESC")
    fun getHistoryForVehicle(vehicleId: Long): LiveData<List<ServiceRecord>>

    @Query("SELECT * FROM service_records WHERE dueDate > 0 AND dueDate < :startOfDay ORDER BY dueDate DESC")
    fun getOverdue(startOfDay: Long): LiveData<List<ServiceRecord>>

    @Query("SELECT * FROM service_records WHERE reminderSent = 1 ORDER BY reminderSentAt DESC")
    suspend fun getSentReminders(): List<ServiceRecord>

    @Query("""
        SELECT c.id AS customerId, c.name AS customerName, c.phone AS customerPhone,
               sr.serviceDate AS latestServiceDate
        FROM service_records sr INNER JOIN customers c ON c.vehicleId = sr.vehicleId
        WHERE sr.serviceDate = (SELECT MAX(sr2.serviceDate) FROM service_records sr2
                                WHERE sr2.vehicleId = sr.vehicleId)
        ORDER BY sr.serviceDate ASC
    """)
    /**
     * Ties on the latest serviceDate, or several customers on one vehicle, give several rows for
     * that vehicle.
     */
    fun getLatestPerCustomer(): LiveData<List<LatestServiceInfo>>

    @Query("""
        SELECT sr.vehicleId, v.plate AS plate, v.brand AS vehicleModel,
               c.name AS customerName, COUNT(sr.id) AS serviceCount
        FROM service_records sr
        INNER JOIN vehicles  v ON v.id        = sr.vehicleId
        INNER JOIN customers c ON c.vehicleId = sr.vehicleId
        GROUP BY sr.vehicleId ORDER BY serviceCount DESC LIMIT 1
    """)
    /**
     * serviceCount counts joined rows, so it grows with the number of customers on the vehicle.
     * Ties are cut arbitrarily, and with no records the result is null.
     */
    fun getMostVisitedVehicle(): LiveData<MostVisitedVehicleInfo?>

    @Query("SELECT * FROM service_records WHERE vehicleId IN (SELECT vehicleId FROM customers WHERE id = :customerId) ORDER BY serviceDate DESC")
    fun getHistoryForCustomer(customerId: Long): LiveData<List<ServiceRecord>>

    @Query("SELECT * FROM service_records WHERE vehicleId IN (SELECT vehicleId FROM customers WHERE id = :customerId) ORDER BY serviceDate DESC")
    suspend fun getHistoryForCustomerSync(customerId: Long): List<ServiceRecord>

    /**
     * Starts after endOfDay, so records due today, which getDueToday returns, are not listed
     * twice.
     */
    @Query("SELECT * FROM service_records WHERE dueDate > :endOfDay AND dueDate <= :endOfWeek ORDER BY dueDate ASC")
    fun getDueThisWeek(endOfDay: Long, endOfWeek: Long): LiveData<List<ServiceRecord>>

    @Query("SELECT COALESCE(SUM(amountPaid), 0) FROM service_records WHERE serviceDate BETWEEN :startOfDay AND :endOfDay")
    fun getRevenueBetween(startOfDay: Long, endOfDay: Long): LiveData<Long>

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
     * A record with both dueMileageKm and serviceOdometerKm set is returned whatever its dueDate,
     * so the caller must still test mileage. A dueDate of 0 also passes the date test.
     */
    suspend fun getDueForAutoReminder(now: Long): List<ServiceRecord>

    /**
     * The default sentAt is read at each call.
     */
    @Query("UPDATE service_records SET reminderSent = 1, reminderSentAt = :sentAt WHERE id = :id")
    suspend fun markReminderSent(id: Long, sentAt: Long = System.currentTimeMillis())

    @Query("SELECT COUNT(*) FROM service_records")
    fun getServiceCount(): LiveData<Int>

    @Query("DELETE FROM service_records")
    suspend fun deleteAll()
}

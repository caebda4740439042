package ir.dordabex.customermanager

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * DAO of the intakes (vehicle receptions). An intake is open until its status is DELIVERED; the
 * link to its service record is convertedServiceRecordId (0 = none).
 */
@Dao
interface IntakeDao {

    /**
     * ABORT makes a clash on an existing key throw instead of overwriting the stored row (and so
     * never cascades away its repair rows). Returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(intake: Intake): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(intakes: List<Intake>)

    @Update
    suspend fun update(intake: Intake)

    @Delete
    suspend fun delete(intake: Intake)

    /**
     * Links a DELIVERED intake whose record is missing to [recordId]. Only when the record exists
     * and no intake already holds it. Returns the number of rows changed (0 or 1).
     */
    @Query("""
        UPDATE intakes SET convertedServiceRecordId = :recordId
        WHERE id = :intakeId AND status = 'DELIVERED'
          AND (convertedServiceRecordId = 0
               OR NOT EXISTS (SELECT 1 FROM service_records sr WHERE sr.id = intakes.convertedServiceRecordId))
          AND EXISTS (SELECT 1 FROM service_records sr2 WHERE sr2.id = :recordId)
          AND NOT EXISTS (SELECT 1 FROM intakes o WHERE o.convertedServiceRecordId = :recordId)
    """)
    suspend fun relinkRecord(intakeId: Long, recordId: Long): Int

    @Query("DELETE FROM intakes")
    suspend fun deleteAll()

    /** Delivered intakes not linked to a live ServiceRecord, newest delivery first. */
    @Query("""
        SELECT * FROM intakes i
        WHERE i.status = 'DELIVERED' AND (i.convertedServiceRecordId = 0
          OR NOT EXISTS (SELECT 1 FROM service_records sr WHERE sr.id = i.convertedServiceRecordId))
        ORDER BY i.deliveredAt DESC
    """)
    suspend fun getDeliveredUnlinked(): List<Intake>

    /**
     * Unlike the list queries, this lookup returns an intake of any status.
     */
    @Query("SELECT * FROM intakes WHERE id = :id")
    suspend fun getById(id: Long): Intake?

    /** The latest intake linked to a given appointment, or null. */
    @Query("SELECT * FROM intakes WHERE linkedAppointmentId = :appointmentId ORDER BY intakeDate DESC LIMIT 1")
    suspend fun getByAppointmentId(appointmentId: Long): Intake?

    @Query("SELECT * FROM intakes WHERE vehicleId = :vehicleId AND status != 'DELIVERED' ORDER BY intakeDate DESC LIMIT 1")
    suspend fun getOpenForVehicle(vehicleId: Long): Intake?

    /** The most recently DELIVERED intake for a vehicle. Null when the car has never been delivered. */
    @Query("""
        SELECT * FROM intakes 
        WHERE vehicleId = :vehicleId AND status = 'DELIVERED' AND currentMileage > 0
        ORDER BY COALESCE(NULLIF(deliveredAt, 0), intakeDate) DESC 
        LIMIT 1
    """)
    /**
     * Deliveries saved without a mileage reading are skipped. A deliveredAt of 0 falls back to
     * intakeDate for the ordering.
     */
    suspend fun getLastDeliveredForVehicle(vehicleId: Long): Intake?

    @Query("SELECT * FROM intakes WHERE convertedServiceRecordId = :serviceRecordId LIMIT 1")
    suspend fun getByServiceRecordId(serviceRecordId: Long): Intake?

    /**
     * Most recent intake per customer (through the vehicle's owner), in one round-trip.
     * Customers with no intake simply have no row.
     */
    @Query("""
        SELECT i.id AS id, i.vehicleId AS vehicleId, v.customerId AS customerId,
               i.status AS status, i.intakeDate AS intakeDate,
               v.plateNumber AS plateNumber, v.model AS model, v.color AS color
        FROM intakes i
        INNER JOIN vehicles v ON i.vehicleId = v.id
        -- مثل سوابق خدمات: اتصال با شناسهٔ همان ردیفِ بیشینه تا برای هر مشتری یک ردیف قطعی بماند
        INNER JOIN (
            SELECT v2.customerId AS custId, MAX(i2.intakeDate) AS maxDate, i2.id AS recId
            FROM intakes i2
            INNER JOIN vehicles v2 ON i2.vehicleId = v2.id
            GROUP BY v2.customerId
        ) latest ON i.id = latest.recId
    """)
    /**
     * SQLite takes the bare i2.id from the row holding MAX(intakeDate), so latest.recId is the
     * newest intake of each customer.
     */
    fun getLatestPerCustomer(): LiveData<List<LatestIntakeInfo>>

    /** Synchronous lookup of a customer's latest intake. */
    @Query("SELECT * FROM intakes WHERE customerId = :customerId ORDER BY intakeDate DESC LIMIT 1")
    suspend fun getLatestForCustomerSync(customerId: Long): Intake?

    @Query("SELECT * FROM intakes WHERE customerId = :customerId ORDER BY intakeDate DESC")
    fun getForCustomer(customerId: Long): LiveData<List<Intake>>

    /** Non-DELIVERED intakes: READY first, then IN_PROGRESS, then RECEIVED, oldest first. */
    @Query("""
        SELECT * FROM intakes WHERE status != 'DELIVERED'
        ORDER BY 
            CASE status
                WHEN 'READY' THEN 0
                WHEN 'IN_PROGRESS' THEN 1
                WHEN 'RECEIVED' THEN 2
                ELSE 3
            END,
            intakeDate ASC
    """)
    fun getAllActiveIntakes(): LiveData<List<Intake>>

    /**
     * Dashboard list: the latest intake of each vehicle, if it is still open or was delivered at
     * or after [deliveredCutoff]. Sorted like [getAllActiveIntakes].
     */
    @Query("""
        SELECT i.* FROM intakes AS i
        WHERE i.id = (
            SELECT i2.id
            FROM intakes AS i2
            WHERE i2.vehicleId = i.vehicleId
            ORDER BY i2.intakeDate DESC, i2.id DESC
            LIMIT 1
        )
        AND (i.status != 'DELIVERED' OR i.deliveredAt >= :deliveredCutoff)
        ORDER BY 
            CASE i.status
                WHEN 'READY' THEN 0
                WHEN 'IN_PROGRESS' THEN 1
                WHEN 'RECEIVED' THEN 2
                ELSE 3
            END,
            i.intakeDate ASC
    """)
    /**
     * deliveredCutoff must use the same unit as deliveredAt.
     */
    fun getDashboardIntakes(deliveredCutoff: Long): LiveData<List<Intake>>

    /**
     * In SQLite a negative LIMIT means no limit, so -1 returns every row.
     */
    @Query("SELECT * FROM intakes ORDER BY intakeDate DESC LIMIT :limit")
    fun getRecent(limit: Int): LiveData<List<Intake>>

    @Query("SELECT COUNT(*) FROM intakes WHERE status = 'READY'")
    fun getReadyCount(): LiveData<Int>

    /**
     * This counts every intake not yet DELIVERED, whatever its status.
     */
    @Query("SELECT COUNT(*) FROM intakes WHERE status != 'DELIVERED'")
    fun getActiveIntakeCount(): LiveData<Int>

    /** Intakes delivered in [start, end). */
    @Query("SELECT * FROM intakes WHERE status = 'DELIVERED' AND deliveredAt >= :start AND deliveredAt < :end")
    suspend fun getDeliveredBetween(start: Long, end: Long): List<Intake>

    /** Delivered intakes whose linked ServiceRecord no longer exists. */
    @Query("""
        SELECT * FROM intakes i
        WHERE i.status = 'DELIVERED' AND i.convertedServiceRecordId != 0
          AND NOT EXISTS (SELECT 1 FROM service_records sr WHERE sr.id = i.convertedServiceRecordId)
        ORDER BY i.deliveredAt DESC
    """)
    suspend fun getDeliveredWithoutRecord(): List<Intake>

    /** Number of intakes received in [start, end). */
    @Query("SELECT COUNT(*) FROM intakes WHERE intakeDate >= :start AND intakeDate < :end")
    suspend fun countCreatedBetween(start: Long, end: Long): Int
}

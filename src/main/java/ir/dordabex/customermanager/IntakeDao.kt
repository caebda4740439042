package ir.dordabex.customermanager

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * DAO of the unified intakes funnel. The common list queries filter `isArchived=0`.
 */
@Dao
interface IntakeDao {

    /**
     * REPLACE deletes any row with the same primary key and inserts this one, so saving a known id
     * overwrites the whole row. Returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(intake: Intake): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(intakes: List<Intake>)

    @Update
    suspend fun update(intake: Intake)

    @Delete
    suspend fun delete(intake: Intake)

    /**
     * Links an ARCHIVED intake without a record to [recordId] and marks it DELIVERED again.
     * Only matches ARCHIVED + record_id IS NULL rows. Returns the number of rows changed (0 or 1).
     */
    @Query("UPDATE intakes SET record_id = :recordId, status = 'DELIVERED' " +
            "WHERE id = :intakeId AND record_id IS NULL AND status = 'ARCHIVED'")
    suspend fun relinkRecord(intakeId: Long, recordId: Long): Int

    @Query("DELETE FROM intakes")
    suspend fun deleteAll()

    /** Delivered funnel rows not yet linked to a ServiceRecord. */
    @Query("SELECT * FROM intakes WHERE status = 'DELIVERED' AND record_id IS NULL")
    suspend fun getDeliveredUnlinked(): List<Intake>

    /**
     * Unlike the list queries, this lookup also returns archived rows.
     */
    @Query("SELECT * FROM intakes WHERE id = :id")
    suspend fun getById(id: Long): Intake?

    /** The open intake linked to a given appointment, or null. */
    @Query("SELECT * FROM intakes WHERE appointment_id = :appointmentId AND isArchived = 0 LIMIT 1")
    suspend fun getByAppointmentId(appointmentId: Long): Intake?

    @Query("SELECT * FROM intakes WHERE vehicle_id = :vehicleId AND status NOT IN ('DELIVERED','ARCHIVED') LIMIT 1")
    suspend fun getOpenForVehicle(vehicleId: Long): Intake?

    /** The most recently DELIVERED intake for a vehicle. Null when the car has never been delivered. */
    @Query("SELECT * FROM intakes WHERE vehicle_id = :vehicleId AND status = 'DELIVERED' " +
            "ORDER BY created_at DESC LIMIT 1")
    /**
     * There is no isArchived filter, so a DELIVERED row with isArchived=1 can be returned. When
     * created_at values tie, LIMIT 1 picks either row.
     */
    suspend fun getLastDeliveredForVehicle(vehicleId: Long): Intake?

    @Query("SELECT * FROM intakes WHERE record_id = :serviceRecordId LIMIT 1")
    suspend fun getByServiceRecordId(serviceRecordId: Long): Intake?

    /**
     * Most recent intake (incl. archived funnel/delivered) per customer, in one round-trip.
     * Customers with no intake simply have no row.
     */
    @Query(
        "SELECT customer_id AS customerId, MAX(created_at) AS latestIntakeAt, " +
        "(SELECT status FROM intakes i2 WHERE i2.customer_id = intakes.customer_id ORDER BY i2.created_at DESC LIMIT 1) AS latestStatus " +
        "FROM intakes GROUP BY customer_id"
    )
    /**
     * The correlated subquery reads the newest row's status per customer, archived rows included.
     * If two rows share the newest created_at, either status may come back.
     */
    fun getLatestPerCustomer(): LiveData<List<LatestIntakeInfo>>

    /** Synchronous lookup of a customer's latest intake. */
    @Query("SELECT * FROM intakes WHERE customer_id = :customerId ORDER BY created_at DESC LIMIT 1")
    suspend fun getLatestForCustomerSync(customerId: Long): Intake?

    @Query("SELECT * FROM intakes WHERE customer_id = :customerId ORDER BY created_at DESC")
    fun getForCustomer(customerId: Long): LiveData<List<Intake>>

    /** Non-archived, non-DELIVERED intakes. */
    @Query("SELECT * FROM intakes WHERE isArchived = 0 AND status NOT IN ('DELIVERED','ARCHIVED') ORDER BY created_at DESC")
    fun getAllActiveIntakes(): LiveData<List<Intake>>

    /**
     * Dashboard list: every active (non-DELIVERED, non-ARCHIVED) intake, DELIVERED ones
     * created since [deliveredCutoff], and every archived row. Sorted newest first.
     */
    @Query(
        "SELECT * FROM intakes " +
        "WHERE status NOT IN ('DELIVERED','ARCHIVED') " +
        "OR (status = 'DELIVERED' AND created_at >= :deliveredCutoff) " +
        "OR isArchived = 1 " +
        "ORDER BY created_at DESC"
    )
    /**
     * Rows with isArchived=1 appear whatever their status or age. deliveredCutoff must use the
     * same unit as created_at.
     */
    fun getDashboardIntakes(deliveredCutoff: Long): LiveData<List<Intake>>

    /**
     * In SQLite a negative LIMIT means no limit, so -1 returns every non-archived row.
     */
    @Query("SELECT * FROM intakes WHERE isArchived = 0 ORDER BY created_at DESC LIMIT :limit")
    fun getRecent(limit: Int): LiveData<List<Intake>>

    @Query("SELECT COUNT(*) FROM intakes WHERE isArchived = 0 AND status = 'READY'")
    fun getReadyCount(): LiveData<Int>

    /**
     * This counts every non-archived row, DELIVERED included, whatever its status.
     */
    @Query("SELECT COUNT(*) FROM intakes WHERE isArchived = 0")
    fun getActiveIntakeCount(): LiveData<Int>

    /** Delivered intakes created in [start, end). */
    @Query("SELECT * FROM intakes WHERE status = 'DELIVERED' AND isArchived = 0 AND created_at >= :start AND created_at < :end ORDER BY created_at DESC")
    suspend fun getDeliveredBetween(start: Long, end: Long): List<Intake>

    /** Delivered intakes that never got a ServiceRecord. */
    @Query("SELECT * FROM intakes WHERE status = 'DELIVERED' AND record_id IS NULL")
    suspend fun getDeliveredWithoutRecord(): List<Intake>

    /** Number of intakes created in [start, end). */
    @Query("SELECT COUNT(*) FROM intakes WHERE created_at >= :start AND created_at < :end")
    suspend fun countCreatedBetween(start: Long, end: Long): Int
}

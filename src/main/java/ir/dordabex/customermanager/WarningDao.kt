/*
 * Room access to two tables: service_warnings holds the editable warning texts, and warning_acks
 * holds acceptance records tied to an intake. An acceptance is inserted once, listed per intake in
 * acknowledgement order, and later flagged by markSmsSent when its SMS is sent.
 */
package ir.dordabex.customermanager

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WarningDao {
    /**
     * ABORT makes a key conflict throw instead of overwriting, and the returned row id is what
     * markSmsSent later takes.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAck(ack: WarningAck): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAcks(list: List<WarningAck>)

    @Query("SELECT * FROM warning_acks WHERE intakeId = :intakeId ORDER BY acknowledgedAt")
    suspend fun acksForIntake(intakeId: Long): List<WarningAck>

    // Clears all acceptances; does not touch the master warning texts.
    @Query("DELETE FROM warning_acks")
    suspend fun deleteAllAcks()

    // Wipes every master warning text.
    @Query("DELETE FROM service_warnings")
    suspend fun deleteAllWarnings()

    /**
     * REPLACE overwrites any row with the same key, unlike upsertAll, which keeps the existing
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(warning: ServiceWarning)

    // Inserts only names that are absent, never overwriting an existing row.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertAll(list: List<ServiceWarning>)

    @Query("SELECT * FROM service_warnings ORDER BY serviceName")
    suspend fun getAll(): List<ServiceWarning>

    /**
     * Matches the stored name exactly, without the normalisation WarningLogic applies.
     */
    @Query("SELECT * FROM service_warnings WHERE serviceName = :name LIMIT 1")
    suspend fun get(name: String): ServiceWarning?

    @Query("DELETE FROM service_warnings WHERE serviceName = :name")
    suspend fun delete(name: String)

    /**
     * When no time is passed, at is taken when the call is made.
     */
    @Query("UPDATE warning_acks SET smsSent = 1, smsSentAt = :at WHERE id = :id")
    suspend fun markSmsSent(id: Long, at: Long = System.currentTimeMillis())
}

/*
 * Gathers the Room queries for an intake's repair work (operations, parts, quality checks, photos
 * and extra costs) along with shop-wide catalogs of custom operations and extra costs. Most
 * per-intake lists come in pairs: a LiveData query that emits again when its table changes, and a
 * suspend query that returns one snapshot in the same order. Writes are suspend functions, so they
 * run from coroutines.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface RepairWorkDao {
    /**
     * Ordering by id keeps the list in a stable order between emissions.
     */
    @Query("SELECT * FROM repair_operations WHERE intakeId = :intakeId ORDER BY id ASC")
    fun getOperations(intakeId: Long): LiveData<List<RepairOperation>>

    /**
     * This runs the same query as getOperations, so the snapshot and the observed list agree on
     * order.
     */
    @Query("SELECT * FROM repair_operations WHERE intakeId = :intakeId ORDER BY id ASC")
    suspend fun getOperationsSync(intakeId: Long): List<RepairOperation>

    /**
     * With REPLACE, a row that clashes on its key is deleted and the new row is inserted. The
     * returned value is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOperation(item: RepairOperation): Long

    @Update
    suspend fun updateOperation(item: RepairOperation)

    @Delete
    suspend fun deleteOperation(item: RepairOperation)

    @Query("SELECT * FROM repair_parts WHERE intakeId = :intakeId ORDER BY id ASC")
    fun getParts(intakeId: Long): LiveData<List<RepairPart>>

    @Query("SELECT * FROM repair_parts WHERE intakeId = :intakeId ORDER BY id ASC")
    suspend fun getPartsSync(intakeId: Long): List<RepairPart>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPart(item: RepairPart): Long

    @Update
    suspend fun updatePart(item: RepairPart)

    @Delete
    suspend fun deletePart(item: RepairPart)

    /**
     * REPLACE also covers the unique syncId index, so a check carrying an existing syncId replaces
     * that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQualityCheck(item: RepairQualityCheck): Long

    /**
     * This runs as one batch under the same REPLACE rule, for example when seeding several checks
     * at once.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQualityChecks(items: List<RepairQualityCheck>)

    @Update
    suspend fun updateQualityCheck(item: RepairQualityCheck)

    @Delete
    suspend fun deleteQualityCheck(item: RepairQualityCheck)

    /**
     * Photos sort by stage (BEFORE, DURING, AFTER) and then by capture time. id breaks ties, so
     * photos with the same timestamp keep a fixed order.
     */
    @Query("SELECT * FROM repair_photos WHERE intakeId = :intakeId ORDER BY CASE stage WHEN 'BEFORE' THEN 0 WHEN 'DURING' THEN 1 WHEN 'AFTER' THEN 2 ELSE 3 END ASC, createdAt ASC, id ASC")
    fun getPhotos(intakeId: Long): LiveData<List<RepairPhoto>>

    @Query("SELECT * FROM repair_photos WHERE intakeId = :intakeId ORDER BY CASE stage WHEN 'BEFORE' THEN 0 WHEN 'DURING' THEN 1 WHEN 'AFTER' THEN 2 ELSE 3 END ASC, createdAt ASC, id ASC")
    suspend fun getPhotosSync(intakeId: Long): List<RepairPhoto>

    @Insert
    suspend fun insertPhoto(item: RepairPhoto): Long

    @Delete
    suspend fun deletePhoto(item: RepairPhoto)

    /**
     * This writes only the description column. An id that matches no row changes nothing and raises no
     * error.
     */
    @Query("UPDATE repair_photos SET description = :description WHERE id = :id")
    suspend fun updatePhotoDescription(id: Long, description: String)

    /**
     * In SQLite, NOCASE folds only ASCII letters, so Persian titles sort by code point.
     */
    @Query("SELECT * FROM custom_repair_operations ORDER BY title COLLATE NOCASE ASC")
    suspend fun getCustomOperations(): List<CustomRepairOperation>

    /**
     * A catalog entry that clashes on its key overwrites the stored entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCustomOperation(item: CustomRepairOperation): Long

    @Query("SELECT * FROM repair_extra_costs WHERE intakeId = :intakeId ORDER BY id ASC")
    fun getExtraCosts(intakeId: Long): LiveData<List<RepairExtraCost>>

    @Query("SELECT * FROM repair_extra_costs WHERE intakeId = :intakeId ORDER BY id ASC")
    suspend fun getExtraCostsSync(intakeId: Long): List<RepairExtraCost>

    /**
     * Like insertPhoto, this aborts on conflict, unlike the REPLACE inserts used for operations
     * and parts.
     */
    @Insert
    suspend fun insertExtraCost(item: RepairExtraCost): Long

    @Update
    suspend fun updateExtraCost(item: RepairExtraCost)

    @Delete
    suspend fun deleteExtraCost(item: RepairExtraCost)

    @Query("SELECT * FROM custom_extra_costs ORDER BY title COLLATE NOCASE ASC")
    suspend fun getCustomExtraCosts(): List<CustomExtraCost>

    /**
     * A catalog entry that clashes on its key replaces the stored entry instead of raising an
     * error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCustomExtraCost(item: CustomExtraCost): Long
}

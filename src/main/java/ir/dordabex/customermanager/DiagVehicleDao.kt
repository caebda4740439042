/*
 * Room access to the diag_vehicles table. getAll and search return LiveData lists sorted by brand
 * and then commonName, and Room emits them again when the table changes. The suspend methods
 * count, write and delete rows and must be called from a coroutine.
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
interface DiagVehicleDao {

    @Query("SELECT * FROM diag_vehicles ORDER BY brand ASC, commonName ASC")
    fun getAll(): LiveData<List<DiagVehicle>>

    @Query(
            """
        SELECT * FROM diag_vehicles 
        WHERE commonName LIKE '%' || :query || '%'
        OR model LIKE '%' || :query || '%'
        OR diagName LIKE '%' || :query || '%'
        OR diagCode LIKE '%' || :query || '%'
        OR brand LIKE '%' || :query || '%'
        ORDER BY brand ASC, commonName ASC
    """
    )
    /**
     * Finds the text as a substring of any of five columns. An empty query becomes '%%' and
     * returns every row, and a % or _ the user types acts as a wildcard.
     */
    fun search(query: String): LiveData<List<DiagVehicle>>

    @Query("SELECT COUNT(*) FROM diag_vehicles")
    suspend fun count(): Int

    /**
     * With REPLACE, a clash on id or on the unique syncId deletes the old row before inserting.
     * The result is the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(item: DiagVehicle): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<DiagVehicle>)

    @Update suspend fun update(item: DiagVehicle)

    @Delete suspend fun delete(item: DiagVehicle)

    @Query("DELETE FROM diag_vehicles") suspend fun deleteAll()
    
    /**
     * Matches the exact string PENDING only, so UNVERIFIED rows are not counted.
     */
    @Query("SELECT COUNT(*) FROM diag_vehicles WHERE status = 'PENDING'")
    suspend fun countPending(): Int
}

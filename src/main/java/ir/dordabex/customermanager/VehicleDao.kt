/*
 * Room data access for the vehicles table, with LiveData queries that re-emit when the table
 * changes and suspend calls for one-shot reads and writes. Single inserts skip conflicting rows,
 * while batch inserts replace them.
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
interface VehicleDao {

    /**
     * On a primary key or syncId conflict the row is skipped and Room returns -1 instead of the
     * new id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(vehicle: Vehicle): Long

    /**
     * Writes only these two columns; an id with no matching row changes nothing.
     */
    @Query("UPDATE vehicles SET vehicleUid = :uid, qrCodeValue = :qrValue WHERE id = :id")
    suspend fun setVehicleUid(id: Long, uid: String, qrValue: String)

    @Update
    suspend fun update(vehicle: Vehicle)

    @Delete
    suspend fun delete(vehicle: Vehicle)

    @Query("SELECT * FROM vehicles WHERE customerId = :customerId ORDER BY model")
    fun getForCustomer(customerId: Long): LiveData<List<Vehicle>>

    @Query("SELECT * FROM vehicles ORDER BY model")
    fun getAll(): LiveData<List<Vehicle>>

    /**
     * There is no ORDER BY here, so row order is not fixed, unlike getForCustomer.
     */
    @Query("SELECT * FROM vehicles WHERE customerId = :customerId")
    suspend fun getForCustomerSync(customerId: Long): List<Vehicle>

    /**
     * REPLACE deletes any row that clashes on id or syncId and inserts the incoming one in its
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vehicles: List<Vehicle>)

    @Query("DELETE FROM vehicles")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM vehicles")
    fun getVehicleCount(): LiveData<Int>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM vehicles WHERE id = :id")
    suspend fun getById(id: Long): Vehicle?

    /**
     * Vehicles whose plate matches both LIKE hints of [DuplicateRules.plateSqlHints] (first and
     * last digit groups); [DuplicateRules.findPlateMatch] makes the decision.
     */
    @Query("SELECT vehicles.id AS vehicleId, vehicles.customerId AS customerId, vehicles.model AS model, vehicles.plateNumber AS plateNumber FROM vehicles INNER JOIN customers ON customers.id = vehicles.customerId WHERE vehicles.plateNumber LIKE :plateNumber AND vehicles.plateNumber LIKE :otherPlate ORDER BY vehicles.id")
    suspend fun plateCandidates(plateNumber: String, otherPlate: String): List<DuplicateRules.PlateOwner>
}

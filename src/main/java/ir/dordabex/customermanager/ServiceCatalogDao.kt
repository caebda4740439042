package ir.dordabex.customermanager

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ServiceCatalogDao {

    // ---- دسته‌بندی ----
    @Query("SELECT * FROM service_categories ORDER BY sortOrder")
    suspend fun getAllCategories(): List<ServiceCategory>

    /**
     * Upsert updates a stored category in place, so services that reference it (RESTRICT) stay.
     */
    @Upsert
    suspend fun insertCategories(items: List<ServiceCategory>)

    // ---- خدمات ----
    @Query("SELECT * FROM services WHERE categoryId = :categoryId AND isActive = 1 ORDER BY sortOrder, name")
    suspend fun getActiveServices(categoryId: String): List<Service>

    /**
     * Returns null when no service has this id.
     */
    @Query("SELECT * FROM services WHERE id = :id")
    suspend fun getById(id: String): Service?

    @Query("SELECT * FROM services WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<String>): List<Service>

    /**
     * Returns null when no service has this name.
     */
    @Query("SELECT * FROM services WHERE name = :name LIMIT 1")
    suspend fun getByName(name: String): Service?

    @Query("SELECT * FROM services WHERE name IN (:names)")
    suspend fun getByNames(names: List<String>): List<Service>

    /** A service whose id is already stored is left unchanged. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertServices(items: List<Service>)

    @Query("UPDATE services SET isPeriodic = :periodic WHERE id = :id")
    suspend fun setPeriodic(id: String, periodic: Boolean)

    @Query("SELECT name FROM services WHERE isPeriodic = 1 ORDER BY sortOrder")
    suspend fun getPeriodicServiceNames(): List<String>

    /** Restore from a backup: stored services are updated in place, new ones added. */
    @Upsert
    suspend fun restoreServices(items: List<Service>)

    // ---- اقلام هر رکورد ----
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertServiceRecordItems(items: List<ServiceRecordItem>)

    /**
     * Record ids are Long, while service and category ids are String.
     */
    @Query("SELECT * FROM service_record_items WHERE serviceRecordId = :recordId")
    suspend fun getItemsForRecord(recordId: Long): List<ServiceRecordItem>

    @Query("DELETE FROM service_record_items WHERE serviceRecordId = :recordId")
    suspend fun deleteItemsForRecord(recordId: Long)
}

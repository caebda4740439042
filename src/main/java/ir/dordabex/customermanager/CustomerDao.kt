package ir.dordabex.customermanager

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface CustomerDao {

    /**
     * ABORT: a clash on the id or syncId throws instead of replacing the stored customer, since a
     * REPLACE would cascade away the customer's vehicles, appointments and intakes.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(customer: Customer): Long

    /** Restore from a backup; the tables are emptied first. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(customers: List<Customer>)

    @Update
    suspend fun update(customer: Customer)

    /** Deleting a customer cascades to the vehicles, appointments and intakes. */
    @Delete
    suspend fun delete(customer: Customer)

    @Query("DELETE FROM customers")
    suspend fun deleteAll()

    @Query("SELECT * FROM customers WHERE id = :id")
    suspend fun getById(id: Long): Customer?

    @Query("SELECT * FROM customers WHERE id = :id")
    fun getByIdLive(id: Long): LiveData<Customer?>

    @Query("SELECT * FROM customers ORDER BY name")
    fun getAll(): LiveData<List<Customer>>

    @Query("SELECT COUNT(*) FROM customers")
    fun getCustomerCount(): LiveData<Int>

    /** Cities that at least one customer has, each once, for the city filter. */
    @Query("SELECT DISTINCT addressCity FROM customers WHERE addressCity != '' ORDER BY addressCity")
    fun getAllUsedCities(): LiveData<List<String>>

    @Query("SELECT * FROM customers WHERE addressCity = :city ORDER BY name")
    fun getByCity(city: String): LiveData<List<Customer>>

    /** Customers owning at least one vehicle of exactly this model, each once. */
    @Query(
        "SELECT * FROM customers WHERE id IN " +
            "(SELECT customerId FROM vehicles WHERE model = :model) ORDER BY name"
    )
    fun getByVehicleModel(model: String): LiveData<List<Customer>>

    /**
     * Substring match on name, phones and the vehicles' plates, once with the query as typed and
     * once with its [altQuery] digits (Persian ↔ English).
     */
    @Query(
        """
        SELECT * FROM customers
        WHERE name LIKE '%' || :query || '%' OR phone LIKE '%' || :query || '%'
           OR secondaryPhone LIKE '%' || :query || '%'
           OR phone LIKE '%' || :altQuery || '%' OR secondaryPhone LIKE '%' || :altQuery || '%'
           OR id IN (SELECT customerId FROM vehicles
                     WHERE plateNumber LIKE '%' || :query || '%' OR plateNumber LIKE '%' || :altQuery || '%')
        ORDER BY name
    """
    )
    fun search(query: String, altQuery: String): LiveData<List<Customer>>

    /** Customers registered in [start, end). */
    @Query("SELECT COUNT(*) FROM customers WHERE createdAt >= :start AND createdAt < :end")
    suspend fun countCreatedBetween(start: Long, end: Long): Int

    /** Exact match on the main or second phone, as stored. */
    @Query("SELECT * FROM customers WHERE phone = :phone OR secondaryPhone = :phone ORDER BY id LIMIT 1")
    suspend fun findByPhone(phone: String): Customer?

    /**
     * A customer whose main or second phone ends with [key] (see [DuplicateRules.phoneKey]).
     */
    @Query(
        "SELECT * FROM customers WHERE phone LIKE '%' || :key OR secondaryPhone LIKE '%' || :key " +
            "ORDER BY id LIMIT 1"
    )
    suspend fun findByPhoneKey(key: String): Customer?

    /** Every customer's id, name and phones, for [DuplicateRules]. */
    @Query("SELECT id AS customerId, name, phone, secondaryPhone FROM customers ORDER BY id")
    suspend fun phoneOwners(): List<DuplicateRules.PhoneOwner>
}

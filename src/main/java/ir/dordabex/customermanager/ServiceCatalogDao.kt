package ir.dordabex.customermanager

interface ServiceCatalogDao {

    // ---- دسته‌بندی ----
    suspend fun getAllCategories(): List<ServiceCategory>

    suspend fun insertCategories(items: List<ServiceCategory>)

    // ---- خدمات ----
    suspend fun getActiveServices(categoryId: String): List<Service>

    /**
     * Returns null when no service has this id.
     */
    suspend fun getById(id: String): Service?

    suspend fun getByIds(ids: List<String>): List<Service>

    /**
     * Returns null when no service has this name.
     */
    suspend fun getByName(name: String): Service?

    suspend fun getByNames(names: List<String>): List<Service>

    suspend fun insertServices(items: List<Service>)

    suspend fun setPeriodic(id: String, periodic: Boolean)

    suspend fun getPeriodicServiceNames(): List<String>

    suspend fun restoreServices(items: List<Service>)

    // ---- اقلام هر رکورد ----
    suspend fun insertServiceRecordItems(items: List<ServiceRecordItem>)

    /**
     * Record ids are Long, while service and category ids are String.
     */
    suspend fun getItemsForRecord(recordId: Long): List<ServiceRecordItem>

    suspend fun deleteItemsForRecord(recordId: Long)
}

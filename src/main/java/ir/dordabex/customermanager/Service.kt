package ir.dordabex.customermanager

/**
 * The nullable fields are null when unset. New services default to default and active.
 */
data class Service(
    val id: String,
    val categoryId: String,
    val name: String,
    val sortOrder: Int,
    val isDefault: Boolean = true,
    val isActive: Boolean = true,
    val isPeriodic: Boolean = false,
    val price: Long? = null,
    val durationMinutes: Int? = null,
    val description: String = "",
    val nextServiceMonths: Int? = null,
    val nextServiceKm: Long? = null,
)

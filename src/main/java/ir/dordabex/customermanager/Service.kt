/*
 * Room entity for "services" rows, each tied to a ServiceCategory via categoryId. RESTRICT blocks
 * deleting a referenced category. The unique index forbids duplicate names within one category.
 */
package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
@Entity(
    tableName = "services",
    foreignKeys = [ForeignKey(entity = ServiceCategory::class, parentColumns = ["id"], childColumns = ["categoryId"], onDelete = ForeignKey.RESTRICT)],
    indices = [Index("categoryId"), Index(value = ["categoryId", "name"], unique = true)]
)
/**
 * ServiceCatalogDao filters rows on isActive and isPeriodic.
 */
data class Service(
    @PrimaryKey val id: String,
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

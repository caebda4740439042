package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.PrimaryKey

/** دسته‌ی سرویس/تعمیر عمومی خودرو. */
@Entity(tableName = "service_categories")
data class ServiceCategory(
    @PrimaryKey val id: String,
    val name: String,
    val sortOrder: Int,
    val isActive: Boolean = true,
    val isDefault: Boolean = true
)

/*
 * Room entity for one user-defined repair-operation title, in custom_repair_operations. It has the
 * same shape and unique title and syncId indices as CustomExtraCost, but a separate table.
 */
package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "custom_repair_operations",
    indices = [Index(value = ["title"], unique = true), Index(value = ["syncId"], unique = true)]
)
/**
 * Omitting syncId gives a fresh random UUID string per instance. A copy keeps the same syncId, so
 * inserting that copy as a new row conflicts on the unique index.
 */
data class CustomRepairOperation(
    @PrimaryKey(autoGenerate = true) val id       : Long = 0,
    val title    : String,
    val createdAt: Long   = System.currentTimeMillis(),
    val syncId   : String = UUID.randomUUID().toString()
)

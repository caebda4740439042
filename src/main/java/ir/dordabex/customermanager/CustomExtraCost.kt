/*
 * Room entity for one user-defined extra-cost title, kept in the custom_extra_costs table. Its
 * unique index on title turns a second row with the same title into a constraint conflict.
 */
package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "custom_extra_costs",
    indices = [Index(value = ["title"], unique = true), Index(value = ["syncId"], unique = true)]
)
/**
 * An id of 0 lets Room assign the key on insert. The createdAt and syncId defaults are computed
 * each time an instance is built, and the syncId index rejects duplicates.
 */
data class CustomExtraCost(
    @PrimaryKey(autoGenerate = true) val id       : Long = 0,
    val title    : String,
    val createdAt: Long   = System.currentTimeMillis(),
    val syncId   : String = UUID.randomUUID().toString()
)

package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A single step or operation performed during the repair, kept as a plain
 * ordered list.
 */
@Entity(
    tableName = "repair_operations",
    foreignKeys = [ForeignKey(entity = Intake::class, parentColumns = ["id"], childColumns = ["intakeId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("intakeId"), Index(value = ["syncId"], unique = true)]
)
data class RepairOperation(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val intakeId: Long,
    /** Short step title e.g. "باز کردن LCD". */
    val title: String,
    val description: String = "",
    val createdAt: Long,
    /** Name of the technician who performed this step. */
    val performedBy: String = "",
    /** Id of the technician who performed this step; empty when unknown. */
    val performedById: String = "",
    /** Labor cost of this operation. */
    val laborCost: Long = 0,
    val syncId: String = UUID.randomUUID().toString(),
)

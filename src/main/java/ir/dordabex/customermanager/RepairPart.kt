package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A spare part or consumable used during the repair.
 */
@Entity(
    tableName = "repair_parts",
    foreignKeys = [ForeignKey(entity = Intake::class, parentColumns = ["id"], childColumns = ["intakeId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("intakeId"), Index(value = ["syncId"], unique = true)]
)
data class RepairPart(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val intakeId: Long,
    val name: String,
    val quantity: Double = 1.0,
    val unit: String = "عدد",
    /** Where the part comes from; STORE by default. */
    val source: String = "STORE",
    /** Store where the part should be bought; empty by default. */
    val storeName: String = "",
    val note: String = "",
    val createdAt: Long,
    /** Price per unit of this part. */
    val unitPrice: Long = 0,
    /** Linked warehouse item, or 0 when the part isn't from the warehouse. */
    val warehouseItemId: Long = 0,
    val syncId: String = UUID.randomUUID().toString(),
)

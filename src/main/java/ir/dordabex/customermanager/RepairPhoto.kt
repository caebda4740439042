package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A photo attached to a repair job — before the fix, during the repair, or once
 * it's done.
 */
@Entity(
    tableName = "repair_photos",
    foreignKeys = [ForeignKey(entity = Intake::class, parentColumns = ["id"], childColumns = ["intakeId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("intakeId"), Index(value = ["syncId"], unique = true)]
)
data class RepairPhoto(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val intakeId: Long,
    val photoUri: String,
    val stage: String = RepairPhotoStage.BEFORE.name,
    val description: String = "",
    val createdAt: Long,
    val syncId: String = UUID.randomUUID().toString(),
)

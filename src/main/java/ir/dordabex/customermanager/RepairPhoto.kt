package ir.dordabex.customermanager

import java.util.UUID

/**
 * A photo attached to a repair job — before the fix, during the repair, or once
 * it's done.
 */
data class RepairPhoto(
    val id: Long = 0,
    val intakeId: Long,
    val photoUri: String,
    val stage: String = RepairPhotoStage.BEFORE.name,
    val description: String = "",
    val createdAt: Long,
    val syncId: String = UUID.randomUUID().toString(),
)

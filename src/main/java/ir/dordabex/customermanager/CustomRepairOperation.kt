package ir.dordabex.customermanager

import java.util.UUID

/**
 * Rebuilding without the stored syncId gives a new random one per object.
 */
data class CustomRepairOperation(
    val id       : Long = 0,
    val title    : String,
    val createdAt: Long   = System.currentTimeMillis(),
    val syncId   : String = UUID.randomUUID().toString()
)

package ir.dordabex.customermanager

import java.util.UUID

/**
 * syncId and createdAt are generated per construction unless passed; copy() keeps them.
 */
data class CustomExtraCost(
    val id       : Long = 0,
    val title    : String,
    val createdAt: Long   = System.currentTimeMillis(),
    val syncId   : String = UUID.randomUUID().toString()
)

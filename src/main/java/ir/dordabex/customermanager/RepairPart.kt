package ir.dordabex.customermanager

import java.util.UUID

/**
 * A spare part or consumable used during the repair.
 */
data class RepairPart(
    val id: Long = 0,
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

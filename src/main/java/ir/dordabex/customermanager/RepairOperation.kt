package ir.dordabex.customermanager

import java.util.UUID

/**
 * A single step or operation performed during the repair, kept as a plain
 * ordered list.
 */
data class RepairOperation(
    val id: Long = 0,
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

/*
 * Bundles an intake with its customer name and vehicle label.
 */
package ir.dordabex.customermanager

data class IntakeListRow(
    val intake: Intake,
    val customerName: String,
    val vehicleLabel: String
)

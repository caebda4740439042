/*
 * Immutable row model for the dashboard feed, carrying display text and status colour resource
 * ids.
 */
package ir.dordabex.customermanager

data class DashboardFeedItem(
    val isAppointment: Boolean,
    val refId: Long,
    val customerId: Long,
    val customerName: String,
    val vehicleLabel: String,
    val dateMillis: Long,
    val statusLabel: String,
    val statusColorRes: Int,
    val statusBgColorRes: Int,
    val statusKey: String = ""
)

/*
 * Builds list items for a day's appointments by looking up each customer, vehicle and intake
 * record in the database, then pushes them to the adapter and toggles the empty label. fill is a
 * suspend function, so the lookups run in the caller's coroutine and the adapter is updated only
 * after every lookup has finished.
 */
package ir.dordabex.customermanager

import android.widget.TextView

/**
 * Fills the day overview list with the given appointments that are neither
 * canceled nor rescheduled, skipping those whose customer no longer exists.
 */
internal class DayOverviewFiller(
    private val activity: AddEditAppointmentActivity,
    private val records: List<Appointment>,
    private val dayAdapter: AppointmentAdapter,
    private val empty: android.widget.TextView
) {
    suspend fun fill() {
        val db = AppDatabase.getInstance(activity.application)
        val shown = records
            .filter {
                // Matching is exact and case-sensitive; any status other than these two strings
                // stays in the list.
                it.status != "CANCELED" &&
                    it.status != "RESCHEDULED"
            }
            .mapNotNull { appointment ->
                val customer = db.customerDao().getById(appointment.customerId)
                    ?: return@mapNotNull null
                // Vehicle and intake results are not checked, so unlike a missing customer they
                // never drop the item.
                AppointmentListItem(
                    appointment, customer,
                    db.vehicleDao().getById(appointment.vehicleId),
                    db.intakeDao().getByAppointmentId(appointment.id)
                )
            }
        dayAdapter.updateList(shown)
        // The empty label shows only when every record was filtered or dropped; for example, two
        // canceled appointments yield an empty list.
        empty.visibility = if (shown.isEmpty()) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
    }
}

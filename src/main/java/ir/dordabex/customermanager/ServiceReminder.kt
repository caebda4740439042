/*
 * Room entity for the service_reminders table, where each row belongs to one ServiceRecord through
 * serviceRecordId and is deleted along with it. toSpec and from convert between this row and a
 * ReminderSpecs.Spec.
 */
package ir.dordabex.customermanager

import androidx.room.ForeignKey
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A single reminder row owned by one [ServiceRecord]; reminders hang off the
 * service record id.
 */
@Entity(
    tableName = "service_reminders",
    // Unique+indexed so replace-on-conflict keeps one row per syncId.
    foreignKeys = [ForeignKey(entity = ServiceRecord::class, parentColumns = ["id"], childColumns = ["serviceRecordId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("serviceRecordId"), Index(value = ["syncId"], unique = true)]
)
/**
 * An id of 0 lets Room assign one on insert. Each construction draws a new random syncId, but
 * copy() keeps the existing one.
 */
data class ServiceReminder(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val serviceRecordId: Long,
    val serviceName: String,
    val reminderMode: String = "NONE",
    val reminderMonths: Int = 0,
    val dueDate: Long = 0L,
    val dueMileageKm: Long = 0L,
    val reminderSent: Boolean = false,
    val reminderSentAt: Long = 0L,
    val notifyEnabled: Boolean = true,
    val syncId: String = UUID.randomUUID().toString()
) {
    /** Pure spec view of this reminder. */
    fun toSpec(): ReminderSpecs.Spec =
        ReminderSpecs.Spec(
            serviceName = serviceName,
            mode = reminderMode,
            months = reminderMonths,
            dueDate = dueDate,
            dueMileageKm = dueMileageKm
        )

    companion object {
        // Only the spec fields and notifyEnabled are carried over. So a toSpec/from round trip
        // resets reminderSent and reminderSentAt, and produces a new syncId.
        fun from(recordId: Long, spec: ReminderSpecs.Spec, notifyEnabled: Boolean): ServiceReminder =
            ServiceReminder(
                serviceRecordId = recordId,
                serviceName = spec.serviceName,
                reminderMode = spec.mode,
                reminderMonths = spec.months,
                dueDate = spec.dueDate,
                dueMileageKm = spec.dueMileageKm,
                notifyEnabled = notifyEnabled
            )
    }
}

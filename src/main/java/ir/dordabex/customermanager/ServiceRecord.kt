/*
 * Room entity for one service visit to a vehicle: what was done, when, at what odometer reading
 * and for how much, plus the reminder schedule (due date or mileage, mode, sent flag and time),
 * invoice data and a sync identity.
 */
package ir.dordabex.customermanager

import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Deleting a Vehicle also deletes its records. The unique index on syncId means two rows can never
 * share a sync identity.
 */
@Entity(
    tableName = "service_records",
    foreignKeys = [ForeignKey(entity = Vehicle::class, parentColumns = ["id"], childColumns = ["vehicleId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("vehicleId"), Index(value = ["syncId"], unique = true)]
)
/**
 * An id of 0 lets Room generate the key. syncId gets a new random UUID each time the constructor
 * runs without one, while copy() keeps the existing value.
 */
data class ServiceRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vehicleId: Long,
    val serviceType: String,
    val serviceDate: Long,
    val serviceOdometerKm: Long = 0L,
    val amountPaid: Long = 0L,
    val warrantyMonths: Int = 0,
    val reminderMonths: Int = 0,
    val dueDate: Long = 0L,
    val dueMileageKm: Long = 0L,
    val reminderMode: String = "NONE",
    val reminderSent: Boolean = false,
    val reminderSentAt: Long = 0L,
    val notifyEnabled: Boolean = true,  // یادآور روی این رکورد فعال است
    val note: String = "",
    // ── Invoice ───────────────────────────────────────────────────────────
    val invoicePdfPath: String = "",
    val invoiceNumber: String = "",
    val snapshotJson: String = "",
    val reminderServiceName: String = "",
    // ── Sync identity ─────────────────────────────────────────────────────
    val syncId: String = UUID.randomUUID().toString()
)

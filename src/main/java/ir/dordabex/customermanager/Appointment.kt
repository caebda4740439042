/*
 * Defines the Room entity for the appointments table. Each row references a customer and a
 * vehicle, and deleting either parent deletes its appointments through the cascading foreign keys.
 */
package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * رزرو نوبت، جدا از سابقهٔ خدمت.
 */
@Entity(
    tableName = "appointments",
    foreignKeys = [
        ForeignKey(entity = Customer::class, parentColumns = ["id"], childColumns = ["customerId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = Vehicle::class, parentColumns = ["id"], childColumns = ["vehicleId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("customerId"), Index("vehicleId"), Index(value = ["syncId"], unique = true)]
)
/**
 * An id of 0 lets Room assign one on insert. Each new instance gets a fresh random syncId unless
 * one is passed, and the unique index rejects a second row with the same syncId. Status is stored
 * as plain text such as REGISTERED.
 */
data class Appointment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerId: Long,
    val vehicleId: Long,
    val reason: String = "",
    val appointmentTime: Long,
    val durationMinutes: Int = 30,
    val note: String = "",
    val status: String = "REGISTERED",
    val reminderOption: String = "NONE",
    val dayBeforeReminderSent: Boolean = false,
    val morningReminderSent: Boolean = false,
    val convertedServiceRecordId: Long = 0,
    val depositAmount: Long = 0,
    val syncId: String = UUID.randomUUID().toString()
)

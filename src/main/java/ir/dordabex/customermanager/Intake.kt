package ir.dordabex.customermanager

import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlin.ranges.coerceIn

/**
 * Absent values are stored as 0, empty string or "NONE" instead of null. An id of 0 lets Room
 * assign the key on insert. status must hold an exact IntakeStatus name, because the list parses
 * it with valueOf.
 */
@Entity(
    tableName = "intakes",
    foreignKeys = [
        ForeignKey(entity = Customer::class, parentColumns = ["id"], childColumns = ["customerId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = Vehicle::class, parentColumns = ["id"], childColumns = ["vehicleId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("customerId"), Index("vehicleId"), Index(value = ["syncId"], unique = true)]
)
data class Intake(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerId: Long,
    val vehicleId: Long,
    
    val intakeDate: Long,
    val currentMileage: Long = 0,
    val customerComplaints: String = "",
    val expectedServices: String = "",
    
    val status: String = "RECEIVED",
    val deliveredAt: Long = 0,
    val note: String = "",
    val technicianNote: String = "",
    
    // Appointment connection
    val linkedAppointmentId: Long = 0,
    
    val convertedServiceRecordId: Long = 0,
    val laborCost: Long = 0,
    val invoicePdfPath: String = "",
    
    val invoiceNumber: String = "",
    val depositAmount: Long = 0,
    val discountType: String = "NONE",
    val discountValue: Long = 0,
    
    // Reminder settings
    val reminderMode: String = "NONE",
    val reminderMonths: Int = 0,
    val reminderDueDate: Long = 0,
    val reminderDueMileageKm: Long = 0,
    val reminderServiceType: String = "",
    val remindersData: String = "",
    
    val syncId: String = UUID.randomUUID().toString()
)

/**
 * Pure amount helpers for the discount model. Percent is applied to the BASE amount
 * with integer division. The discount is clamped so it can never exceed the base.
 */

/** Discount portion for [baseAmount] per [type]/[value]. |d| ≤ base whenever base ≥ 0;
 *  returns 0 for NONE. A negative base is not handled: for AMOUNT it would trip
 *  [coerceIn]'s require. */
fun computeDiscountAmount(baseAmount: Long, type: DiscountType, value: Long): Long =
    when (type) {
        DiscountType.NONE -> 0L
        // The base is multiplied before dividing, so the result truncates. For example, base 12345
        // at 10% gives 123450/100 = 1234.
        DiscountType.PERCENT -> baseAmount * value.coerceIn(0L, 100L) / 100
        // For example, value 5000 on base 3000 gives 3000.
        DiscountType.AMOUNT -> value.coerceIn(0L, baseAmount)
    }

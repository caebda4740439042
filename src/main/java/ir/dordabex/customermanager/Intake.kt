package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Absent values are stored as 0, empty string or "NONE" instead of null. An id of 0 lets Room
 * assign the key on insert. status must hold an exact IntakeStatus name, because the list parses
 * it with valueOf.
 */
@Entity(tableName = "intakes")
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

package ir.dordabex.customermanager

import java.util.UUID

/**
 * رزرو نوبت، جدا از سابقهٔ خدمت.
 */
data class Appointment(
    val id: Long = 0,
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
